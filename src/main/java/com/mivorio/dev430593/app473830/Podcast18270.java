/*
 * Runs a podcast episode list screen that shows a playlist in a RecyclerView and drives playback
 * through a bound AudioService and a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or loaded and expanded by Podcast18270_PlaylistManager. That
 * manager sends results back as local broadcasts, and the handler swaps in the new playlist and
 * passes it to the audio service. The service connections, made in onStart and released in onStop,
 * hand the playlist to the service and start playback requested by the launching intent. A
 * background CacheUpdateTask then reconciles each item's download state with the files on disk.
 * Context menus, options items and toolbar buttons are mapped to service intents, cache downloads,
 * ringtone setting (behind two permission checks) and a track info dialog filled by a metadata
 * task.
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

public class Podcast18270 extends MivorioActivity implements View.OnClickListener,
        ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener,
        PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener
{
  /**
   * Stays -1 until onCreate resolves it once through ActivityIdResolver. Its name is used as the
   * fallback share text when no track text can be built.
   */
  int activityId = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Used as a pair with pendingTrackIndex to remember a ringtone request while a permission dialog
   * or the system settings screen is open. A value of -1 means no request is pending, and every
   * path that ends the request resets both.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Overwritten from PodcastPreferences in each onStart. The service intents built in this class
   * still pass player type 2 directly.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Playlist playlist;
  private CacheSnapshot cacheSnapshot;

  private TextView timeCurrentText;
  private SeekBar seekBar;

  private Toast toast = null;
  private int defaultSwatchColor = -536870913;
  private int defaultSwatchTextColor = -536870913;

  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private boolean audioServiceBound = false;
  private boolean audioCacheBound;

  private boolean audioServiceBindRequested = false;
  private boolean audioCacheBindRequested;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;

  private boolean showShare = false;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
   * restored with the instance state, because after a restart while the manager is busy onCreate
   * does not recompute it.
   */
  private boolean needRefreshAction;

  /**
   * Flipped by blinkTimer on each tick, so the elapsed time text alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted from metadata task
   * callbacks run on the UI thread, where dialogs can be shown.
   */
  private final Handler handler = new Handler();

  private MenuItem refreshItem;
  /**
   * True when a refresh animation was requested before the refresh menu item existed.
   * onCreateOptionsMenu then starts the animation once the item is found.
   */
  private boolean progressPending;
  private boolean playlistExpandable;
  private int toolbarColor;
  /**
   * Asks updateAdapter and the service connection to start track 0 once both the playlist and the
   * service are ready. onCreate clears it on each creation.
   */
  private boolean refreshPending;
  private View infoView;
  /**
   * True while the track info dialog is meant to be visible. It is saved across restarts so
   * onCreate loads the playlist with a zero max age and onPrepareDialog refills the dialog.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int scrollY;
  /**
   * The item whose track info is being fetched while the progress dialog is up. It is stored in
   * the saved state so the lookup can start again after a restart.
   */
  AudioItem pendingItem;
  MetadataTask metadataTask;
  /**
   * The uri of the last live stream whose metadata lookup returned nothing. isHtmlChanged compares
   * against it so the same stream is not queried again and the empty result is shown at once.
   */
  volatile String lastBadHtml;
  /**
   * The last text put in the title view by setStatusText. It is saved so an error message survives
   * a configuration change.
   */
  private String statusText;
  private TextView trackTitleText;
  /**
   * The display rotation read at the end of onCreate. It stays -1 when no default display is
   * returned.
   */
  private int rotation = -1;

  /**
   * Request code for the system write settings screen. onActivityResult matches it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private static boolean downloadsEnabled;

  /**
   * Static, so one checker is shared by every instance of this activity. isParentReachable queries
   * it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private CacheUpdateTask cacheUpdateTask;

  /**
   * A track index taken from the launching intent's AutoPlayTrack extra on a fresh launch only. It
   * is consumed (reset to -1) by the first of updateAdapter or the service connection that has
   * both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  /**
   * Each timer tick flips the elapsed time view between visible and invisible. Ticks before the
   * view has been looked up by setTimeText do nothing.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (timeCurrentText != null)
      {
        timeCurrentText.setVisibility(blinkVisible ?
            View.VISIBLE :
            View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar and the elapsed time while playing
  private Runnable seekBarUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          // The service reports -1 when it has no position. In that case the bar is still set to
          // that value, but the text shows "0:00" instead of a formatted time.
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // The runnable reposts itself once a second only while the service is playing. After a
          // pause or stop the updates end until something posts it again.
          if (audioService.isPlaying())
            seekBar.postDelayed(Podcast18270.this.seekBarUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Wraps buildPlayIntent in a service PendingIntent with no flags. The caller supplies a fresh
   * request code from RequestCodes.next(), because PendingIntents whose intents differ only in
   * extras would otherwise match one another and reuse the old extras.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
      int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode,
        buildPlayIntent(context, playlist, trackIndex, title), 0);
  }

  private static Intent buildPlayIntent(Context context, Playlist playlist,
      int trackIndex, String title)
  {
    // An explicit component plus the PLAY action, so the intent reaches AudioService even when it
    // is fired later by the cache service after a download.
    Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
        null, context, AudioService.class);

    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
    // The same player type 2 that playTrack and the service connection set on the service
    // directly.
    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
    // Gives the service the manager's action prefix, together with the load PendingIntent below,
    // so the service itself can ask the manager to reload this playlist file.
    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast18270_PlaylistManager.getActionPrefix());
    // An empty title is left out rather than sent as an empty extra.
    if (title != null && !title.isEmpty())
      serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
    // A nested PendingIntent that loads Podcast18270_playlist.json. It gets its own request code
    // so it does not collide with the outer play intent's request code.
    Intent loadIntent = Podcast18270_PlaylistManager.buildLoadIntent(context,
        "Podcast18270_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return serviceIntent;
  }

  // Builds the text shared for an item: title (artist, album, date) and URI
  private String buildTitle(AudioItem item)
  {
    // With a title, the text is the title, then a bracket of whichever of artist, album and
    // formatted date are present, then a space and the uri. For example, title "Ep 1" with album
    // "Live" and no artist or date gives "Ep 1 (Live) " followed by the uri. Without a title only
    // the uri is used, and with neither the text is empty. A non-empty text is wrapped in
    // R.string.listening_to; an empty one stays empty.
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasArtist || hasAlbum || hasDate)
        {
          // Details are separated by commas only after the first one present. For example, artist
          // "A", album "B" and a date give "T (A, B, date)", while album "B" alone gives "T (B)".
          String details = title + " (";
          if (hasArtist)
          {
            details += artist;
            if (hasAlbum)
              details += ", " + album;
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum)
          {
            details += album;
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate)
          {
            Date parsedDate = DateParser.parse(date);
            // With only a date there is no preceding part, so it follows the bracket with no
            // comma.
            details += DateUtils.formatDateTime(this, parsedDate.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = details + ")";
        }
        // A title is never empty at this point, so the text is always the title, a space, then the
        // uri.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          text = item.uri;
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers all four receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast18270_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once per instance. A value already set is kept.
    if (activityId == -1)
      activityId = ActivityIdResolver.resolve(this);

    boolean trackInfoPending = false;
    // These keys mirror onSaveInstanceState. A pending metadata item also counts as showing track
    // info, so the playlist is reloaded without the age limit below.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoPending = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts a restored error message back in the title view at once, so it does not wait for the
      // next service broadcast.
      if (statusText != null)
        setStatusText(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // Only a fresh launch reads AutoPlayTrack. A restored instance sets -1, so rotating the
      // screen does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // When the manager is not already loading or expanding, the playlist is prepared here.
    // Otherwise the result arrives later through PlaylistManagerReceiver.
    if (!Podcast18270_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Podcast18270_track_types, R.array.Podcast18270_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The saved playlist file is accepted if it is under 86400000 ms (24 hours) old. While
        // track info is showing or pending, a zero age is passed.
        loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : 86400000L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays, with
        // repeat off and the current shuffle mode. It is shown without waiting for the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast18270/podcast_playlist_11";
        Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Podcast18270_track_files,
                R.array.Podcast18270_track_titles, R.array.Podcast18270_track_descriptions,
                R.array.Podcast18270_track_types);
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18270_Episode";

        playlist = expander.build();

        updateAdapter();
      }
    }
    else
    {
      // On a restore the saved flags are kept. Only a fresh launch recomputes whether the playlist
      // can be expanded, and from that whether the refresh item is needed.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18270_track_types,
            R.array.Podcast18270_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Restarts the refresh spinner when an expansion begun before a restart is still running. If
      // the menu is not built yet, startRefreshAnimation only records the request.
      if (Podcast18270_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Makes the hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, contentAdLayout);

    // Reads the current display rotation and keeps it in the rotation field.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
  }

  /**
   * Applies the mode to the service and to the playlist, each only if present, then stores its
   * enum name for getSavedRepeatMode. A null or empty message skips the toast, as the options menu
   * items do.
   */
  private void setRepeatMode(Playlist.RepeatMode value, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(value);
    }
    if (playlist != null)
    {
      playlist.repeatMode = value;
    }

    // Save the repeat mode
    SharedPreferences sharedPreferences = getSharedPreferences(
        "com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", value.name());
        // commit writes synchronously, so the mode is on disk before a playlist reload reads it
        // back in getSavedRepeatMode.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      if (message != null && message.length() > 0)
      {
        // One Toast object is kept and reused, so repeated taps on the repeat button replace the
        // text instead of queuing several toasts.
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

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
      return;

    Intent episodeIntent = new Intent(this, Podcast18270_Episode.class);
    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    episodeIntent.putExtra("TRACK_INDEX", position);
    // The episode screen gets the playlist through the manager's static holder, not through the
    // intent. It must be set before launching.
    Podcast18270_PlaylistManager.setCurrentPlaylist(playlist);

    // Starts the episode screen through AdLoader rather than calling startActivity directly.
    AdLoader.launch(this, new LaunchRequest(this, episodeIntent));
  }

  /**
   * Moves the playlist cursor first, then reads the item from the adapter. Nothing is sent unless
   * both the item and the bound service exist. The service gets this playlist, is marked active,
   * and is started with the track index, plus a resume position when the cache has one.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
      item = adapter.getItem(trackIndex);

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
          Podcast18270.this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);

      // Resume from the saved position
      if (audioCacheService != null)
      {
        // getProgress returns the saved position for the uri. Only values of 0 or more are passed
        // as SEEK_TO, so a negative result starts the track from the beginning.
        int seekTo = audioCacheService.getProgress(item.uri);
        if (seekTo >= 0)
          serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
      }

      startService(serviceIntent);
      // Cleared so that setStatusText looks the title view up again.
      trackTitleText = null;
      // Binding with the same intent is needed only when no connection exists. The requested flag
      // stops onStart from binding a second time before onServiceConnected arrives.
      if (!audioServiceBound)
      {
        audioServiceBindRequested = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the system write settings screen. If permission is now granted, a pending ringtone
    // request continues with its saved type and track. Otherwise both pending values are dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
      }
      else
        pendingRingtoneType = pendingTrackIndex = -1;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * These values are both the ringtone kinds used here and the request codes passed to
   * requestPermissions, so onRequestPermissionsResult can tell which kind was asked for.
   */
  static final int RINGTONE_PERMISSION_REQUEST_RINGTONE = 1;
  static final int RINGTONE_PERMISSION_REQUEST_NOTIFICATION = 2;
  static final int RINGTONE_PERMISSION_REQUEST_ALARM = 3;

  /**
   * Records the request, then checks storage write permission. Without it, the user either sees an
   * explanation dialog first or is asked directly. With it, the kind is mapped to its
   * RingtoneManager type and applied at once, and the pending pair is cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    boolean filePermissionGranted = permission == PackageManager.PERMISSION_GRANTED;

    if (!filePermissionGranted)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                {
                  // Uses the stored type as the request code, which equals the ringtoneType
                  // argument. Any other button, or dismissing the dialog, cancels the pending
                  // request.
                  ActivityCompat.requestPermissions(Podcast18270.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                  break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                {
                  pendingRingtoneType = pendingTrackIndex = -1;
                  break;
                }

                default:
                {
                  pendingRingtoneType = pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              pendingRingtoneType = pendingTrackIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    }
    else
    {
        switch (ringtoneType)
        {
            case RINGTONE_PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case RINGTONE_PERMISSION_REQUEST_NOTIFICATION:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case RINGTONE_PERMISSION_REQUEST_ALARM:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRingtoneType = pendingTrackIndex = -1;
    }
  }

  /**
   * Checks run in order, each ending with a long toast: external storage must be mounted, a
   * playlist must exist, and the index must be valid. Live streams are refused, and ringtones are
   * refused when the device has no phone radio. The work is then handed to SetRingtoneService with
   * the item, the playlist folder and the type.
   */
  private void setAsRingtone(int trackIndex, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }

          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
          startService(serviceIntent);
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to a display name for the error toasts. Any type other than alarm,
   * notification or ringtone throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int resourceId;
    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(resourceId);
  }

  private static String getEventName()
  {
    // Always yields "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  private boolean hasCellularRadio()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having a radio. Only a reported phone type of NONE
    // blocks ringtone setting.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;

    switch (v.getId())
    {
      case R.id.play:
      {
        // The play button sends the playlist's current index, or 0 with no playlist, with player
        // type 2. Nothing happens until the service is bound.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                  Podcast18270.this, audioService.getClass());
          serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
          startService(serviceIntent);

          String eventName = getEventName();
          String activityName = getActivityTitleForAnalytics();
          FirebaseTracker.logEvent("Podcast", "Play", "Podcast18270");
        }

        break;
      }

      case R.id.pause:
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null,
              Podcast18270.this, audioService.getClass()));
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null,
                  Podcast18270.this, audioService.getClass()));
        break;
      }

      case R.id.prev:
      {
        // When the service is playing this playlist, previous is forwarded to the service.
        // Otherwise only the local cursor moves and the list is redrawn, so nothing starts
        // playing.
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getPreviousAction(), null,
              Podcast18270.this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
      }

      case R.id.next:
      {
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getNextAction(), null,
              Podcast18270.this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
      }

      case R.id.indicator_shuffle:
      {
        Playlist.ShuffleMode newMode;
        String message;
        // Flips between SEQUENTIAL and SHUFFLE based on getShuffleMode. Only the playlist object
        // is changed here; the service and the preferences are not updated.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
          playlist.shuffleMode = newMode;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        break;
      }

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or null mode
      // counts as OFF, so the first tap then selects ONE_TRACK.
      case R.id.indicator_repeat:
      {
        // Toggle repeat mode
        Playlist.RepeatMode newMode = (playlist != null && playlist.repeatMode != null) ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
        String message = null;
        switch (newMode)
        {
          case OFF:
            newMode = Playlist.RepeatMode.ONE_TRACK;
            message = getString(R.string.repeating_current_song);
            break;

          case ONE_TRACK:
            newMode = Playlist.RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            break;

          case ALL_TRACKS:
            newMode = Playlist.RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            break;
        }

        if (newMode != null)
          setRepeatMode(newMode, message);
        break;
      }
    }
  }

  /**
   * Creates the adapter on first use and otherwise gives the existing one the new playlist and
   * cache, then restores the saved scroll position. When both the playlist and the service exist,
   * it starts the auto-play track or, if a refresh start is pending, track 0. Either one starts
   * only if the service is stopped, or paused on a different playlist.
   */
  private void updateAdapter()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist, audioCacheService,
          R.layout.podcast_list_row_podcast18270));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
          adapter.setCache(audioCacheService);
      }
    }
    // Runs on every update, so each playlist reload scrolls back to the position savePlaybackState
    // last stored.
    restoreListPosition();
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isActive))
          playTrack(autoPlayTrack);
        // Consumed whether or not playback started, so a later reload does not start the same
        // track again.
        autoPlayTrack = -1;
      }
      else if (!refreshPending)
        return;
      else
      {
        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isActive))
        {
          playTrack(0);
        }
      }

      refreshPending = false;
    }
  }

  /**
   * The mode setRepeatMode saved under REPEAT_MODE; OFF when none is saved.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    // Reads the same preferences file that setRepeatMode writes. A missing value or an unknown
    // enum name gives OFF.
    SharedPreferences sharedPreferences = getSharedPreferences(
        "com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
    String name = sharedPreferences != null ? sharedPreferences.getString("REPEAT_MODE", null) : null;
    try
    {
      return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }
    catch (IllegalArgumentException e)
    {
      return Playlist.RepeatMode.OFF;
    }
  }

  /**
   * The playlist's mode takes precedence, then the service's, and SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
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

  private void restoreListPosition()
  {
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      // Defaults to 0, the top of the list, when no position was saved.
      int listIndex = sharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Finds the time view lazily on first use. Calls made before the layout holds that view are
   * ignored.
   */
  private void setTimeText(String value)
  {
    if (timeCurrentText == null)
      timeCurrentText = (TextView) findViewById(R.id.time_current);
    if (timeCurrentText != null)
      timeCurrentText.setText(value);
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.formatDuration(position);
  }

  /**
   * Stores the first fully visible row, using 0 when no row is fully visible, in this activity's
   * private preferences. The playback state name and current track are stored too when a playlist
   * exists. Called from onPause and before a refresh.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION)
        firstVisible = 0;

      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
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

  private boolean isPlaylistActive()
  {
    // True only when both objects exist and the service is playing this playlist's content,
    // possibly through a different Playlist instance.
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Each call cancels the previous task and starts a new one, which onStop cancels.
   */
  private void startCacheUpdate()
  {
    // The previous task is cancelled with interruption allowed before the new one runs, so at most
    // one task started here is tracked.
    if (cacheUpdateTask != null)
      cacheUpdateTask.cancel(true);
    cacheUpdateTask = new CacheUpdateTask();
    if (cacheUpdateTask != null)
      cacheUpdateTask.execute();
  }

  private boolean isCachedFileExists(AudioCacheService cacheService, String fileName)
  {
    // False for a missing service or an empty file name. Otherwise it checks that the file exists
    // at the path the cache service resolves.
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getFilePath(fileName)).exists();
  }

  // Hands our playlist to the audio service, keeping the current track
  // when the service plays the same content
  private void syncServicePlaylist(Playlist myPlaylist)
  {
    // Does nothing without a service or a playlist. When the service holds a different playlist
    // with other content, it returns without handing ours over.
    if (audioService != null && myPlaylist != null)
    {
      Playlist otherPlaylist = audioService.getPlaylist();
      if (otherPlaylist != null)
      {
        Playlist.isLoggingEnabled();
        if (!otherPlaylist.equals(playlist))
        {
          if (!otherPlaylist.isSamePlaylist(myPlaylist))
            return;

          // They're using a different instance but they are
          // playing the same content
          int foundIndex = otherPlaylist.getCurrentIndex();
          // The service's own index is trusted only if it points at the item the service is
          // playing. Otherwise the playing item is looked up in our list, first as an item and
          // then by uri. For example, if the service plays item X at its index 3 but X sits at
          // index 5 here, our index becomes 5.
          if (foundIndex == -1 ||
              !AudioItem.areSame(otherPlaylist.getItem(foundIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              foundIndex = myPlaylist.indexOf(currentItem);
              if (foundIndex == -1)
                foundIndex = myPlaylist.indexOfUri(currentItem.uri);
            }
            else
              foundIndex = -1;
          }
          if (myPlaylist.isValidIndex(foundIndex))
            myPlaylist.setCurrentIndex(foundIndex);
        }
        // Copies the service's playback state onto our playlist, so the context menu and saved
        // state reflect what is actually playing.
        myPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(myPlaylist);
      audioService.playerType = 2;
    }
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist needs this. If the manager reports EXPANDED, the list is
    // expanded again. If it reports SAVED, the file is reloaded with the 24-hour age limit.
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast18270_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The default play mode preference is reread on every start, so a change made in the settings
    // screen applies on return.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Binding uses the START action with player type 2. The requested flag prevents a second bind
    // before the first connection arrives.
    if (!audioServiceBound && !audioServiceBindRequested)
    {
      audioServiceBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!audioCacheBound && !audioCacheBindRequested)
    {
      audioCacheBindRequested = true;
      // The cache service is started and also bound. BIND_IMPORTANT raises its priority while this
      // screen holds the connection.
      Intent startIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
        null, getApplicationContext(), AudioCacheService.class);
      startService(startIntent);
      bindService(startIntent, audioCacheServiceConnection,
        Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }
    else if (audioCacheBound && audioCacheService != null)
    {
      // When the connection survived, the two cache files are selected and preloaded here, as
      // onServiceConnected does for a new connection.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preload("Podcast18270_cache.dat");
    }

    // Register broadcast receivers
    if (audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        broadcastManager.registerReceiver(audioCacheReceiver, filter);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Saves the playlist file on every stop unless the manager is already saving or expanding, so
    // the next load can use it.
    if (playlistExpandable)
    {
      if (!Podcast18270_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Unbinds even if only a bind was requested. The audioService field is kept until onDestroy,
    // so a late broadcast can still read it.
    if (audioServiceBound || audioServiceBindRequested)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBindRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
    {
      // The adapter drops its cache before the cache service is unbound and the field is nulled,
      // so rows are not drawn from a service that is going away.
      adapter.setCache((CacheSnapshot) null);
    }

    // Asks the cache service to persist its state before the binding is released.
    AudioCacheService.requestSave(this, audioCacheService);

    if (audioCacheBound || audioCacheBindRequested)
    {
      unbindService(audioCacheServiceConnection);
      audioCacheBound = false;
      audioCacheBindRequested = false;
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

    // The cached view references are dropped. setStatusText and setTimeText look them up again
    // when needed.
    trackTitleText = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Stores the scroll position and current track whenever the screen leaves the foreground, not
    // only when it stops.
    savePlaybackState();
    // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again only when the
    // instance is retained for a configuration change.
    retainingInstance = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onDestroy()
  {
    // Cancels any metadata lookup so its callback does not post dialogs to a destroyed activity.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  private boolean isHtmlChanged(String html)
  {
    // True for any non-null uri other than the last one that returned no metadata. A null uri is
    // never treated as changed.
    return (html != null && !html.equals(lastBadHtml));
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is stored only while a lookup is running. The remaining keys are written every time
    // and are read back under the same names in onCreate.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is up. Otherwise the last stored
    // scrollY is not written.
    if (showingTrackInfo && infoView != null)
    {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        scrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  static final int TRACK_INFO_DIALOG = 2;
  static final int PROGRESS_INFO_DIALOG = 3;

  /**
   * Called from a task callback. It clears the running lookup, then on the UI thread swaps the
   * progress dialog for the info dialog, starting at the top. A live stream that returned empty
   * metadata is remembered in lastBadHtml.
   */
  private void onMetadataReady(final AudioItem item, final ShoutcastInfo result)
  {
    metadataTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(PROGRESS_INFO_DIALOG);
          setTrackInfo(item, result);
          scrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          if (isHtmlChanged(item.uri) && item.type.isLiveStream()
              && (result == null || result == ShoutcastInfo.empty()))
            lastBadHtml = item.uri;
        }
      });
    }
  }

  private void setTrackInfo(AudioItem item, ShoutcastInfo result)
  {
    String shoutcastInfo;
    // Listener details are shown only for a real result. The title gets the current song title
    // after a blank line when the server reports one, for example "Show", an empty line, then
    // "Song".
    if (result != null && result != ShoutcastInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackTitle = result.getSongTitle().length() > 0 ?
          item.title + lineSeparator + lineSeparator + result.getSongTitle() :
          item.title;
      // A status of 0 reads as offline and any other value as online. Four more lines follow for
      // listeners, peak, maximum and bitrate, each separated by the system line separator.
      shoutcastInfo = getString(result.status != 0 ?
        R.string.metadata_status_online :
        R.string.metadata_status_offline) + lineSeparator;
      shoutcastInfo += getString(
        R.string.metadata_current_listeners,
        result.currentListeners, result.uniqueListeners) + lineSeparator;
      shoutcastInfo += getString(
        R.string.metadata_peak_listeners, result.peakListeners) +
        lineSeparator;
      shoutcastInfo += getString(
        R.string.metadata_max_listeners, result.maxListeners) +
        lineSeparator;
      shoutcastInfo += getString(
        R.string.metadata_bitrate, result.bitrate);
    }
    else
    {
      trackTitle = item.title;
      shoutcastInfo = "";
    }
    trackShoutcast = shoutcastInfo;
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections. Only the
    // title, stream details and description can appear.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  private void setStatusText(String value)
  {
    // Remembered before the view is touched, so the text is saved even when the title view is not
    // in the layout.
    statusText = value;
    if (trackTitleText == null)
      trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null)
      trackTitleText.setText(value);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case PROGRESS_INFO_DIALOG:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup and removes the dialog, so its
        // result cannot open the info dialog afterwards.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialogInterface)
          {
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(PROGRESS_INFO_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;
      }

      case TRACK_INFO_DIALOG:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in infoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        infoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
        builder.setView(infoView);
        // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not reopened
        // after the next restart.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        });

        dialog = builder.create();
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case TRACK_INFO_DIALOG:
      {
        // Each section (artist, album, year, stream details, description) has a heading, a divider
        // line and a text view. All three are shown only when the matching value is non-empty and
        // hidden with GONE otherwise, so empty sections take no space.
        if (showingTrackInfo && infoView != null)
        {
          TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
          if (titleText != null)
            titleText.setText((trackTitle != null && trackTitle.length() > 0) ?
                    trackTitle :
                    getString(R.string.track_has_no_title));

          View artistHeading = infoView.findViewById(R.id.artist_heading);
          View artistLine = infoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0)
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          }

          View albumHeading = infoView.findViewById(R.id.album_heading);
          View albumLine = infoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0)
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          }

          View yearHeading = infoView.findViewById(R.id.year_heading);
          View yearLine = infoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0)
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          }

          View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          }

          View descriptionHeading = infoView.findViewById(R.id.description_heading);
          View descriptionLine = infoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                  (ScrollView) infoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Restoring the scroll is posted so it runs after the new description text has
                // been laid out, when the scroll range is known.
                scrollView.post(new Runnable()
                {
                  public void run()
                  {
                    scrollView.scrollTo(0, scrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }

      // Starts the lookup that fits the item. Live streams use StreamInfoTask unless the uri is
      // the one that last returned nothing. Bundled assets use AssetInfoTask, and other items use
      // RemoteInfoTask. Each result comes back through onMetadataReady.
      case PROGRESS_INFO_DIALOG:
      {
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String html = item.uri;
            if (isHtmlChanged(html))
            {
              pendingItem = item;
              TrackInfoListener receiver = new TrackInfoListener()
              {
                public void onTrackInfo(ShoutcastInfo result)
                {
                  Podcast18270.this.onMetadataReady(item, result);
                }
              };
              StreamInfoTask downloader = new StreamInfoTask(receiver);
              metadataTask = downloader;
              downloader.execute(html);
            }
            else
              onMetadataReady(item, ShoutcastInfo.empty());
          }
          else
          {
            pendingItem = item;
            TrackInfoListener assetInfoReceiver = new TrackInfoListener()
            {
              public void onTrackInfo(ShoutcastInfo result)
              {
                Podcast18270.this.onMetadataReady(item, result);
              }
            };
            if (item.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoReceiver);
              metadataTask = assetInfoTask;
              try
              {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Assets are opened relative to the playlist folder when one is set. For example,
                // folder "p" and uri "a.mp3" open "p/a.mp3".
                if (folder != null && !"".equals(folder))
                  fileName = folder + "/" + fileName;
                assetInfoTask.execute(getAssets().openFd(fileName));
              }
              catch (IOException e)
              {
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    public void run()
                    {
                      removeDialog(PROGRESS_INFO_DIALOG);
                      setTrackInfo(item, null);
                      scrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACK_INFO_DIALOG);
                    }
                  });
                }
              }
            }
            else
            {
              RemoteInfoTask channelLoader = new RemoteInfoTask(assetInfoReceiver);
              metadataTask = channelLoader;
              channelLoader.execute(item.uri);
            }
          }
        }
        else
        {
          // With no pending item, for example when the dialog is restored after the item was lost,
          // the progress dialog is removed instead of waiting forever.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              public void run()
              {
                removeDialog(PROGRESS_INFO_DIALOG);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      // Going to the current track is offered only when the service plays this playlist and the
      // playlist has a current index.
      boolean isPlaylistActive = playlist != null && audioService != null &&
          playlist.isSamePlaylist(audioService.getPlaylist());
      int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
      item.setVisible(isPlaylistActive && currentTrackIndex != -1);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share item is forced into the toolbar with its icon when showShare is set, and removed
    // otherwise.
    if (showShare)
    {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null)
      {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null)
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // Keeping refreshItem lets startRefreshAnimation and stopRefreshAnimation reach the item. A
    // request that arrived before the menu existed is started here.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater on to the base class's three-argument onCreateOptionsMenu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean wasHandled = true;
    switch (item.getItemId())
    {
      case R.id.share:
      {
        // Start an 'intent chooser' activity for sending data
        String msg = "";
        // With a current track, the text is the now playing text, skipped when it is empty or the
        // "no track" string, followed by the item's uri. Otherwise it is built from the playlist's
        // current item, and if still empty, the screen's name is used.
        if (audioService != null && audioService.hasCurrentTrack())
        {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 &&
              !trackName.equals(getString(R.string.no_track)))
            msg = getString(R.string.listening_to, trackName);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            if (msg.length() > 0)
              msg += " ";
            msg += currentItem.uri;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
            msg = buildTitle(playlist.getCurrentItem());
        }

        if (msg.length() == 0)
          msg = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(sendIntent);
        break;
      }

      case R.id.goto_current_track:
      {
        Intent episodeIntent = null;
        boolean isPlaylistActive = playlist != null && audioService != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (isPlaylistActive && currentTrackIndex != -1)
        {
          episodeIntent = new Intent(this, Podcast18270_Episode.class);
          episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
          Podcast18270_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(episodeIntent);
        }
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

      case R.id.refresh:
      {
        // The scroll position is saved first, because the expanded playlist restores it through
        // updateAdapter.
        savePlaybackState();
        expandPlaylist();
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast18270");
        break;
      }

      case R.id.preferences:
        Intent settingsIntent = new Intent(this, PodcastPreferences.class);
        startActivity(settingsIntent);
        break;

      case R.id.stop:
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null,
              Podcast18270.this, audioService.getClass()));
        break;
      }

      // Both shuffle items report not handled, so the choice is passed to the base class.
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
        wasHandled = false;
        break;
      }

      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        wasHandled = false;
        break;
      }

      // The repeat items apply the mode with no toast, and only when a playlist exists. Otherwise
      // they fall through to the base class.
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
          setRepeatMode(newMode, null);
        }
        else
          wasHandled = false;
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(newMode, null);
        }
        else
          wasHandled = false;
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(newMode, null);
        }
        else
          wasHandled = false;
        break;
      }
      default:
        wasHandled = false;
        break;
    }

    // Anything not handled here goes to the base class.
    return wasHandled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the ringtone kind recorded by setRingtoneWithPermission. The ringtone is
    // applied only if the first result is a grant.
    switch (requestCode)
    {
      case RINGTONE_PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case RINGTONE_PERMISSION_REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case RINGTONE_PERMISSION_REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is cleared after every result, granted, denied or unrelated.
    pendingRingtoneType = pendingTrackIndex = -1;
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The service hands itself over through a reference held by the binder. audioService stays
      // null if that reference has already been cleared.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      audioServiceBound = true;

      if (playlist != null && audioService != null)
      {
        // Check if the current playlist is ours
        Playlist aPlaylist = audioService.getPlaylist();
        // A service with a non-empty playlist of the same content keeps its instance, which this
        // screen and its adapter adopt. A different non-empty playlist is left alone, and an empty
        // or missing one is replaced with ours.
        if (aPlaylist != null && aPlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(aPlaylist))
          {
            // Use the service's playlist since it's ours
            playlist = aPlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(aPlaylist);
          }
        }
        else
        {
          // Send our playlist to the service
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // Cache states can now be reconciled against what the service plays.
        startCacheUpdate();

        // A track from the launching intent takes precedence over the refresh-start of track 0.
        // It starts only if the service is stopped, or paused on a different playlist.
        if (autoPlayTrack >= 0)
        {
          // The launching track starts only if the service is stopped, or paused on another
          // playlist. It then clears both requests so track 0 does not start as well.
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }

      // The menu is rebuilt so the "go to current track" item reflects the new connection.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };

  private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name,
        IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      audioCacheBound = true;

      // Selects the shared cache file and preloads this screen's own one. When each finishes
      // loading, AudioCacheServiceReceiver receives LOADED and starts another scan.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preload("Podcast18270_cache.dat");

      // Marks the service active again when it is playing this playlist.
      if (audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()))
        audioService.setActive(true);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache(audioCacheService);
      startCacheUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      audioCacheBound = false;
      // On an unexpected disconnect the adapter loses its cache and rows stop showing cache state.
      // The service field itself is left as it was.
      cacheSnapshot = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache((CacheSnapshot) null);
    }
  };

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Each item added here uses the clicked row's position as its item id and an action code as
    // its group id. onContextItemSelected reads both back.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem clickedItem = playlist.getItem(position);
      if (clickedItem != null)
        menu.setHeaderTitle(clickedItem.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (clickedItem != null) menu.add(GROUP_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

      String fromUri;
      if (audioCacheService != null)
      {
        boolean clickedTrackIsCurrentTrack =
            audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrent(position);
        // Remote items that are not local files and not yet cached get download and stream
        // choices. Cached or local items get the simple play, pause, stop and delete choices.
        if (clickedItem != null &&
            clickedItem.isRemote() &&
            !clickedItem.isLocalFile() &&
            !audioCacheService.isCached(clickedItem.uri))
        {
          // We need to handle cached files
          boolean canDownload = false;

          // Add download menus
          if (downloadsEnabled)
          {
            fromUri = clickedItem.uri;
            CacheItem.CacheState state = null;
            if (audioCacheService != null)
              state = audioCacheService.getState(fromUri);

            // A download is allowed if the file is not queued, being downloaded,
            // already in the cache or currently playing
            canDownload = (audioCacheService != null && state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);

            if (canDownload)
            {
              if (audioCacheService.getState(clickedItem.uri) !=
                  CacheItem.CacheState.STREAMING)
              {
                menu.add(GROUP_MENU_DOWNLOAD_AND_PLAY, position, 0,
                    R.string.audio_context_menu_download_and_play);
              }
              menu.add(GROUP_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
          }

          // Add the 'cancel download' menu
          fromUri = clickedItem.uri;
          if (audioCacheService != null &&
              audioCacheService.getState(fromUri) ==
                  CacheItem.CacheState.DOWNLOADING)
          {
            menu.add(GROUP_MENU_CANCEL_DOWNLOAD, position, 0,
                R.string.audio_context_menu_cancel_download);
          }

          // Add stream menus if the file is not already being streamed,
          // downloaded, playing or downloaded
          fromUri = clickedItem.uri;
          CacheItem.CacheState state = null;
          if (audioCacheService != null)
            state = audioCacheService.getState(fromUri);
          if (audioCacheService != null &&
              state != CacheItem.CacheState.STREAMING &&
              state != CacheItem.CacheState.DOWNLOADING &&
              state != CacheItem.CacheState.DOWNLOADED &&
              state != CacheItem.CacheState.PLAYING)
          {
            menu.add(GROUP_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
          }

          // Add the pause menu
          if (clickedTrackIsCurrentTrack && audioService.isPlaying())
          {
            menu.add(GROUP_MENU_PAUSE, position, 0,
                R.string.audio_context_menu_pause);
          }

          // Add the stop and rewind menus
          if (clickedTrackIsCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(GROUP_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0)
              menu.add(GROUP_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCacheService.getProgress(clickedItem.uri) > 0)
          {
            menu.add(GROUP_MENU_REWIND, position, 0,
                R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // Simple play menu
          AudioService.PlaybackState playerState = playlist.state;
          // Play is offered unless this is the current track and it is already playing. Pause
          // appears for Playing or Preparing, and stop for any state except Stopped.
          if (!clickedTrackIsCurrentTrack || playerState != AudioService.PlaybackState.Playing)
          {
            menu.add(GROUP_MENU_PLAY, position, 0,
                R.string.audio_context_menu_play);
          }

          if (clickedTrackIsCurrentTrack)
          {
            if (playerState == AudioService.PlaybackState.Playing ||
                playerState == AudioService.PlaybackState.Preparing)
            {
              menu.add(GROUP_MENU_PAUSE, position, 0,
                  R.string.audio_context_menu_pause);
            }

            if (playerState != AudioService.PlaybackState.Stopped)
              menu.add(GROUP_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

            if (audioService != null && audioService.getPosition() > 0)
            {
              menu.add(GROUP_MENU_REWIND, position, 0,
                  R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(clickedItem.uri) > 0)
          {
            menu.add(GROUP_MENU_REWIND, position, 0,
                R.string.audio_context_menu_rewind);
          }

          // Add the 'delete from cache' menu if the file is available
          if (clickedItem != null &&
              audioCacheService.isCached(clickedItem.uri))
          {
            menu.add(GROUP_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareEnabled)
      {
        menu.add(GROUP_MENU_SHARE, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Group ids for the context menu. onContextItemSelected switches on these values, so each action
   * needs a distinct id.
   */
  private static final int GROUP_MENU_RINGTONE = 1;
  private static final int GROUP_MENU_NOTIFICATION = 2;
  private static final int GROUP_MENU_ALARM = 3;
  private static final int GROUP_MENU_SHARE = 4;
  private static final int GROUP_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_MENU_DOWNLOAD = 12;
  private static final int GROUP_MENU_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_MENU_STREAM = 14;
  private static final int GROUP_MENU_PLAY = 15;
  private static final int GROUP_MENU_PAUSE = 16;
  private static final int GROUP_MENU_STOP = 17;
  private static final int GROUP_MENU_REWIND = 18;
  private static final int GROUP_MENU_DELETE = 19;
  private static final int GROUP_MENU_TRACK_INFO = 6;

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // An item id of -1 does not carry a track position, so it goes to the base class.
    if (item.getItemId() == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    int trackIndex = item.getItemId();

    switch (groupId)
    {
      // The ringtone, notification and alarm items check first for the system write settings
      // permission. They then go through setRingtoneWithPermission for the storage permission, or
      // through the settings screen when write access is missing.
      case GROUP_MENU_RINGTONE:
      {
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
              setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, trackIndex);
          }
          else
          {
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, trackIndex);
          }
        }
        break;
      }

      case GROUP_MENU_NOTIFICATION:
      {
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
              setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
          }
          else
          {
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
          }
        }
        break;
      }

      case GROUP_MENU_ALARM:
      {
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
              setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_ALARM, trackIndex);
          }
          else
          {
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_ALARM, trackIndex);
          }
        }
        break;
      }

      case GROUP_MENU_SHARE:
      {
        if (shareEnabled)
        {
          // Start an 'intent chooser' activity for sending data
          String msg = "";
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null)
            {
              // Falls back to the screen's name when the item has neither title nor uri.
              msg = buildTitle(selectedItem);
              if (msg.length() == 0)
                msg = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));

              Intent sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
              startActivity(sendIntent);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }

      case GROUP_MENU_TRACK_INFO:
      {
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null)
          {
            // Storing the item before showing the progress dialog matters: onPrepareDialog reads
            // pendingItem to start the lookup.
            pendingItem = selectedItem;
            showDialog(PROGRESS_INFO_DIALOG);
          }
        }
        break;
      }

      case GROUP_MENU_DOWNLOAD:
      {
        if (playlist != null)
        {
          AudioItem clickedItem = playlist.getItem(trackIndex);
          // Downloads are sent only for remote, non-live items. With the cache service bound the
          // call is direct; otherwise a DOWNLOAD intent starts the service with autoplay off.
          if (clickedItem != null &&
              clickedItem.isRemote() && !clickedItem.type.isLiveStream())
          {
            Intent serviceIntent = null;
            if (audioCacheService != null)
            {
              audioCacheService.download(clickedItem.uri,
                  false);
            }
            else
            {
              serviceIntent = new Intent(
                  "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra(
                  "com.mivorio.dev430593.app473830.extra.FROM_URI",
                  clickedItem.uri);
              serviceIntent.putExtra(
                  "com.mivorio.dev430593.app473830.extra.AUTOPLAY",
                  false);
              startService(serviceIntent);
            }
          }
        }
        break;
      }

      case GROUP_MENU_DOWNLOAD_AND_PLAY:
      {
        if (playlist != null)
        {
          AudioItem clickedItem = playlist.getItem(trackIndex);
          if (clickedItem != null &&
              clickedItem.isRemote() && !clickedItem.type.isLiveStream())
          {
            // The play PendingIntent is made first, so the cache service can start playback itself
            // when the download ends, even if this screen is gone.
            int requestCode = RequestCodes.next();
            PendingIntent startPlayIntent = null;
            startPlayIntent = buildPlayPendingIntent(
                Podcast18270.this, playlist,
                trackIndex, clickedItem.title,
                requestCode);
            if (startPlayIntent != null)
            {
              Intent serviceIntent = null;
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(clickedItem.uri,
                    false, true, startPlayIntent);
              }
              else
              {
                serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                    clickedItem.uri);
                serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT",
                    startPlayIntent);
                startService(serviceIntent);
              }
              String eventName = getEventName();
              String activityName = getActivityTitleForAnalytics();
              FirebaseTracker.logEvent("Podcast", "Play", "Podcast18270");
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
          }
        }
        break;
      }

      case GROUP_MENU_CANCEL_DOWNLOAD:
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem clickedItem = playlist.getItem(trackIndex);
          if (clickedItem != null)
          {
            audioCacheService.cancelDownload(clickedItem.uri);
          }
        }
        break;
      }

      // Stream and play both start the track through playTrack and log the same analytics event.
      case GROUP_MENU_STREAM:
      case GROUP_MENU_PLAY:
      {
        playTrack(trackIndex);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast", "Play", "Podcast18270");

        break;
      }

      case GROUP_MENU_PAUSE:
      {
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track. A stale menu cannot pause or stop some other playback.
        if (audioService != null &&
            playlist != null &&
            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)))
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent serviceIntent = new Intent(audioService.getPauseAction(),
              null, Podcast18270.this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      }

      case GROUP_MENU_STOP:
      {
        if (audioService != null &&
            playlist != null &&
            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)))
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent serviceIntent = new Intent(audioService.getStopAction(),
              null, Podcast18270.this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      }

      case GROUP_MENU_REWIND:
      {
        boolean refresh = false;
        if (audioService != null &&
            playlist != null)
        {
          // For the current track, the service seeks to 0 and the saved cache position is cleared.
          // For any other track only the saved position is cleared. The list is redrawn only when
          // something changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            refresh = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
            refresh = true;
          }

          if (refresh)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }

        }
        break;
      }

      case GROUP_MENU_DELETE:
      {
        if (playlist != null)
        {
          AudioItem clickedItem = playlist.getItem(trackIndex);
          if (clickedItem != null)
          {
            Intent serviceIntent = null;
            // A bound cache service deletes the file directly. Otherwise a DELETE intent starts
            // the service for that uri.
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(clickedItem.uri);
            }
            else
            {
              serviceIntent = new Intent(
                  "com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                  getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra(
                  "com.mivorio.dev430593.app473830.extra.FROM_URI",
                  clickedItem.uri);
              startService(serviceIntent);
            }
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Records the request, then asks the user before opening the system screen that grants this
   * package write settings access. The answer returns through onActivityResult with
   * REQUEST_WRITE_SETTINGS; declining or dismissing clears the pending pair.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
              Podcast18270.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            }

            case DialogInterface.BUTTON_NEGATIVE:
            {
              pendingRingtoneType = pendingTrackIndex = -1;
              break;
            }

            default:
            {
              pendingRingtoneType = pendingTrackIndex = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          pendingRingtoneType = pendingTrackIndex = -1;
        }
      });
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the swap, from the old playlist: true when the service has no playlist
        // or one with the old content. The new playlist is then handed over again below.
        boolean wasPlaying = (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist)));

        // The repeat mode comes from the preferences written by setRepeatMode. Shuffle comes from
        // the old playlist, or the service, before the old one is replaced.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast18270_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the audio service's playlist
          syncServicePlaylist(playlist);

          updateAdapter();
          // A loaded playlist is written back at once, through savePlaylist and the manager's
          // static holder.
          savePlaylist();
          if (wasPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A missing or outdated file makes the list expand from its sources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled like PLAYLIST_LOADED except that no save is requested here, because
        // expandPlaylist asks the manager to save after expanding. The spinner stops either way.
        boolean wasPlaying = (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist)));

        // Get the modes to propagate them from the old object
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast18270_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the audio service's playlist
          syncServicePlaylist(playlist);

          updateAdapter();
          if (wasPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // Only an expansion error needs handling here; it stops the refresh spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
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
      if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else
      {
        if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action))
        {
        }
      }
    }
  }

  private void startRefreshAnimation()
  {
    // Without a menu item yet, the request is recorded in progressPending for onCreateOptionsMenu.
    // With one, the action view is expanded and the request is cleared.
    boolean wasPending;
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      wasPending = false;
    }
    else
      wasPending = true;
    progressPending = wasPending;
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    progressPending = false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Reconciles each playlist item's cache entry with the files on disk and with what the service
   * is playing. It returns true if any entry changed, so onPostExecute can redraw the list.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    public CacheUpdateTask()
    {
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object[] dummy)
    {
      boolean saveCache = false;
      // The playlist reference is copied once, so a swap during the scan does not change the list
      // being walked; the services are copied because onStop and onDestroy null them.
      Playlist playlist = Podcast18270.this.playlist;
      AudioCacheService audioCacheService = Podcast18270.this.audioCacheService;
      AudioService audioService = Podcast18270.this.audioService;

      if (playlist != null && audioCacheService != null)
      {
        // Both checks are read once per scan. A stored file counts as present only if external
        // storage is available and the file exists.
        boolean canDownloadToCache = StorageUtils.isExternalStorageAvailable();
        boolean canDownload = StorageUtils.isDownloadAllowed();

        if (audioService != null)
        {
          // Get the current item if playlist is active
          boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of the service's current item.
          AudioItem currentItem = playlistIsActive ?
                  audioService.getCurrentItem() :
                  AudioItem.empty();

          int count = playlist.size();
          for (int i = 0; i < count; ++i)
          {
            // Cancellation is checked before each item, so onStop or a new scan ends the loop
            // between items.
            if (isCancelled())
              break;

            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              boolean itemIsCurrentItem =
                      item.isSameAs(currentItem);

              // Update status: check if downloaded
              if (audioCacheService.hasEntry(fromUri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                if (cacheItem.available)
                {
                  // If the file is not in the folder, mark it as unavailable
                  if (!(canDownloadToCache && isCachedFileExists(audioCacheService, cacheItem.fileName)))
                  {
                    audioCacheService.setAvailable(fromUri, false);
                    saveCache = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (canDownloadToCache && isCachedFileExists(audioCacheService, cacheItem.fileName))
                      audioCacheService.setAvailable(fromUri, true);
                    else
                      audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);

                    saveCache = true;
                  }
                }

                // Update status - check if queued
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are downloaded only when downloading is allowed, and only for
                // remote, non-live items.
                if (canDownload &&
                    state == CacheItem.CacheState.QUEUED)
                {
                  // Download the item
                  if (item.isRemote() && !item.type.isLiveStream())
                    audioCacheService.
                        download(item.uri, false);
                }
                else
                {
                  // A PLAYING or STREAMING mark left on an item the service is not playing is
                  // turned into STOPPED.
                  if ((state == CacheItem.CacheState.PLAYING
                      || state == CacheItem.CacheState.STREAMING) &&
                      (!playlistIsActive || !itemIsCurrentItem))
                  {
                    // item is in a state such as PLAYING
                    // but nothing is playing or
                    // switched to another item:
                    // switch state to STOPPED
                    audioCacheService.
                        setState(fromUri,
                            CacheItem.CacheState.STOPPED);
                    saveCache = true;
                  }
                }
              }

              // The item the service is playing gets STREAMING, PLAYING or PAUSED from the
              // service. Other service states leave the entry as it is.
              if (playlistIsActive && itemIsCurrentItem)
              {
                CacheItem.CacheState newState = null;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else if (audioService.isPaused())
                  newState = CacheItem.CacheState.PAUSED;

                if (newState != null)
                {
                  audioCacheService.setState(fromUri,
                      newState);
                  saveCache = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound audio service, only file availability is checked; playback states are
          // left alone.
          int count = playlist.size();
          for (int i = 0; i < count; ++i)
          {
            if (isCancelled())
              break;

            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String fromUri = item.uri;
              if (audioCacheService.hasEntry(fromUri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                if (cacheItem.available)
                {
                  // If the file is not in the folder, mark it as unavailable
                  if (!(canDownloadToCache && isCachedFileExists(audioCacheService, cacheItem.fileName)))
                  {
                    audioCacheService.setAvailable(fromUri, false);
                    saveCache = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (canDownloadToCache && isCachedFileExists(audioCacheService, cacheItem.fileName))
                      audioCacheService.setAvailable(fromUri, true);
                    else
                      audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);

                    saveCache = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (Podcast18270.this.playlist != null)
      {
        AudioCacheService service = audioCacheService;
      }

      return saveCache;
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean cacheChanged = (Boolean)result;
      // A cancelled scan does not redraw the list. Otherwise the list is redrawn only when an
      // entry changed.
      if (!isCancelled())
      {
        if (cacheChanged)
        {
          if (recyclerView != null)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (Marshmallow) there is no separate write settings permission, so the check
    // always passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);

    return true;
  }

  private void expandPlaylist()
  {
    Intent refreshPlaylist = new Intent("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast18270_PlaylistManager.class);

    // The manager receives a fresh playlist shell with this playlist's name, source, shuffle mode
    // and detail screen through its static holder. The intent carries the resource arrays to fill
    // it from.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Podcast18270/podcast_playlist_11";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18270_Episode";

    Podcast18270_PlaylistManager.setCurrentPlaylist(expander.build());

    refreshPlaylist.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast18270_track_files);
    refreshPlaylist.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast18270_track_titles);
    refreshPlaylist.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast18270_track_descriptions);
    refreshPlaylist.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast18270_track_types);
    refreshPlaylist.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME",
        "Podcast18270_playlist.json");
    // The manager saves the file itself after expanding, which is why PLAYLIST_EXPANDED does not
    // call savePlaylist.
    refreshPlaylist.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(refreshPlaylist);

    startRefreshAnimation();
  }

  private void savePlaylist()
  {
    // We make the service save the playlist
    Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.action.SAVE", null, this,
        Podcast18270_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME",
        "Podcast18270_playlist.json");
    // The manager takes the playlist from its static holder, so it must be set before the SAVE
    // intent is started.
    Podcast18270_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist(long maxAgeMillisecs)
  {
    Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.action.LOAD", null, this,
        Podcast18270_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME",
        "Podcast18270_playlist.json");
    // The manager compares this limit in milliseconds with the saved file's age. onCreate passes 0
    // or 86400000, and onRestart passes 86400000.
    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int swatchColor)
  {
    // A swatch of -1 leaves the previous toolbar color unchanged.
    if (swatch != -1)
      toolbarColor = swatch;
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context,
        Intent intent)
    {
      String action = intent.getAction();

      // If the current playlist is not ours, we ignore the message
      if (!isPlaylistActive())
        return;

      if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra(
            "com.mivorio.dev430593.app473830.extra.STATE");
        int playerType = intent.getIntExtra(
            "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
        {
          // A broadcast position moves the seek bar and sets the time text. Nothing is done while
          // the bar reference is null.
          if (seekBar != null)
          {
            int seekPosition = intent.getIntExtra(
              "com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setTimeText(formatTime(seekPosition));
          }
        }
        else
        {
          if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
          }
          else
          {
            if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            {
              if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
              {
                  // A service error replaces the title view text and is kept in statusText across
                  // restarts.
                  String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                  if (errorMessage != null)
                      setStatusText(errorMessage);
              }
            }
          }
        }
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by the which argument. Dismissing
    // the dialog goes to the separate cancel listener.
    AlertDialog.Builder builder =
      new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    AlertDialog dlg = builder.create();
    dlg.show();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fromUri;

      // A status change redraws the whole list. DOWNLOADED and ALREADY_IN_CACHE redraw it only
      // when the uri belongs to this playlist.
      if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(
          action) ||
          "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
              action))
      {
        fromUri = intent.getStringExtra(
            "com.mivorio.dev430593.app473830.extra.FROM_URI");
        if (fromUri != null &&
            fromUri.length() > 0 &&
            playlist != null &&
            playlist.indexOfUri(fromUri) != -1)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
      {
        // A deletion toast is shown only for files that belong to this playlist.
        fromUri = intent.getStringExtra(
            "com.mivorio.dev430593.app473830.extra.FROM_URI");
        if (fromUri != null &&
            fromUri.length() > 0 &&
            playlist != null &&
            playlist.indexOfUri(fromUri) != -1)
        {
          Toast.makeText(Podcast18270.this,
              R.string.downloaded_file_deleted,
              Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra(
                "com.mivorio.dev430593.app473830.extra.FILENAME");
        // Only the two cache files this screen selects and preloads trigger a new scan and a
        // redraw.
        if (filename != null &&
                (filename.equals("audio_cache.dat") ||
                 filename.equals("Podcast18270_cache.dat")))
        {
          // Update main activity list
          startCacheUpdate();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
      {
        // Cache errors are shown as a long toast when the message is non-empty.
        String msg = intent.getStringExtra(
            "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
        if (msg != null && msg.length() > 0)
          Toast.makeText(Podcast18270.this, msg, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // This screen reports the type "Podcast" and its title string to the analytics helpers in the
    // base class.
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast18270_activity_title);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    // After the base class handles the delayed load, the banner in contentAdLayout is loaded
    // again, as in onCreate.
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, contentAdLayout);
  }
}
