/*
 * An activity that shows one podcast episode from a shared playlist, and plays, pauses and
 * downloads it. It binds to AudioService for playback and to AudioCacheService for cached files
 * and saved positions. onStart sets up both bindings and three local broadcast receivers, and
 * onStop removes them all. loadTrack fills the views for trackIndex. Playback state from the
 * service connection, the broadcasts and the seek updater drives the buttons, seek bar, blink
 * timer and status text. Many checks compare the activity's playlist and trackIndex with the
 * service's playlist and currentIndex to decide whether the shown track is the one the service
 * holds.
 */
package com.mivorio.dev430593.app473830;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast18266_Episode extends MivorioActivity {

  /**
   * Gates the download entries of the context menu and the download, cancel and delete options
   * items in onPrepareOptionsMenu. Being static, it is shared by every instance of this activity.
   */
  private static boolean downloadEnabled;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Set by onServiceConnected of cacheConnection and cleared on disconnect or in onStop.
   * audioCacheService may still be null while this is true if the binder held no service.
   */
  private boolean cacheBound;
  /**
   * Set as soon as bindService is called, before the connection arrives. onStart checks it so a
   * pending bind is not repeated, and onStop unbinds when either this or cacheBound is set.
   */
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Flipped by every run of the blinker, so the elapsed-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible;
  private int toolbarSwatchColor;
  private LocalBroadcastManager localBroadcastManager;
  private Playlist playlist;
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView statusTextView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * True only after onServiceConnected received a non-null AudioService.
   */
  private boolean serviceBound;
  /**
   * Marks a bind request in flight. onStart skips binding while it or serviceBound is set, and
   * onStop clears both after unbinding.
   */
  private boolean serviceBinding;
  /**
   * -1 means not yet resolved. onCreate resolves it once, and loadTrack uses it to name the screen
   * in analytics events.
   */
  int analyticsId = -1;
  /**
   * Index of the shown item in playlist, or -1 before any track is loaded. It is saved under
   * "Track" in onSaveInstanceState and read back in onCreate.
   */
  private int trackIndex = -1;
  private boolean showShareOption = false;
  /**
   * Starts as STREAM and is replaced in onStart from PodcastPreferences. The play button and
   * context item 15 pass it to playEpisode.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Runs the delayed status restore that follows a DELETED broadcast.
   */
  private final Handler uiHandler = new Handler();
  private int accentColor = 0xDFFFFFFF;

  private PlayClickListener playListener = new PlayClickListener();
  private PauseClickListener pauseListener = new PauseClickListener();

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // When the screen has a playlist, it adopts the service's playlist if isSamePlaylist matches.
    // It hands its own playlist to the service when the service's playlist is empty, or when it
    // differs and is not Preparing, Playing or Paused, so running playback of another list is not
    // replaced.
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // If the binder's reference yields null, the method returns with serviceBound false and
      // serviceBinding still true. onStart then will not bind again until onStop clears both
      // flags.
      Podcast18266_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      if (Podcast18266_Episode.this.audioService == null)
        return;
      Podcast18266_Episode.this.serviceBound = true;
      Podcast18266_Episode.this.updateSeekBar();
      if (Podcast18266_Episode.this.playlist != null)
      {
        Playlist current = Podcast18266_Episode.this.audioService.getPlaylist();
        if ((current != null) && (current.size() != 0))
        {
          if (Podcast18266_Episode.this.playlist.isSamePlaylist(current))
          {
            // Taking the service's own instance means getCurrentIndex and the playback state read
            // later reflect what the service is doing.
            Podcast18266_Episode.this.playlist = current;
          }
          else if ((current.state != AudioService.PlaybackState.Preparing) && (current.state != AudioService.PlaybackState.Playing)
              && (current.state != AudioService.PlaybackState.Paused))
          {
            Podcast18266_Episode.this.audioService.setPlaylist(Podcast18266_Episode.this.playlist);
            Podcast18266_Episode.this.audioService.playerType = 2;
          }
        }
        else
        {
          Podcast18266_Episode.this.audioService.setPlaylist(Podcast18266_Episode.this.playlist);
          Podcast18266_Episode.this.audioService.playerType = 2;
        }
        Podcast18266_Episode.this.supportInvalidateOptionsMenu();
        // onStop stops the blink, so a track paused while the screen was hidden gets its blinking
        // label back here. This happens only if the service's current item is the shown one.
        if ((Podcast18266_Episode.this.audioService != null)
            && (Podcast18266_Episode.this.playlist.getCurrentIndex() == Podcast18266_Episode.this.trackIndex)
            && (Podcast18266_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused))
        {
          AudioItem item = Podcast18266_Episode.this.playlist.getCurrentItem();
          if ((item != null) && (item.isSameAs(Podcast18266_Episode.this.audioService.getCurrentItem())))
            Podcast18266_Episode.this.startBlink();
        }
        return;
      }
      // With no playlist of its own, the screen adopts the service's playlist only for player type
      // 2. The playlist must also name this activity class, either exactly or by the
      // classNameFragment substring.
      Playlist current = Podcast18266_Episode.this.audioService.getPlaylist();
      if ((current != null) && (current.size() > 0) && (Podcast18266_Episode.this.audioService.playerType == 2))
      {
        String className = Podcast18266_Episode.this.getClass().getName();
        if ((className.equals(current.className)) || (className.contains(current.classNameFragment)))
        {
          Podcast18266_Episode.this.playlist = current;
          Podcast18266_Episode.this.loadTrack(Podcast18266_Episode.this.playlist.getCurrentIndex());
        }
      }
    }

    // serviceBinding is left as it is, so onStart does not issue a new bind until onStop has run.
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast18266_Episode.this.serviceBound = false;
      Podcast18266_Episode.this.audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // cacheBound is set even when the reference is null. Every use of the cache goes through the
      // audioCacheService null checks.
      Podcast18266_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Podcast18266_Episode.this.cacheBound = true;
      if (Podcast18266_Episode.this.audioCacheService != null)
      {
        // The two file names match the ones AudioCacheServiceReceiver accepts in its LOADED
        // branch, which then refreshes the download menu items.
        Podcast18266_Episode.this.audioCacheService.selectFile("audio_cache.dat");
        Podcast18266_Episode.this.audioCacheService.preload("Podcast18266_cache.dat");
        if (Podcast18266_Episode.this.playlist != null)
        {
          AudioItem item = Podcast18266_Episode.this.playlist.getItem(Podcast18266_Episode.this.trackIndex);
          if (item != null)
          {
            Podcast18266_Episode.this.refreshCacheStatus(item.uri);
            // If the service is on this track, updateSeekBar shows the live position. Only
            // otherwise is the saved position from the cache written to the seek bar.
            boolean playingThisTrack = (Podcast18266_Episode.this.audioService != null)
                && (Podcast18266_Episode.this.playlist.isSamePlaylist(Podcast18266_Episode.this.audioService.getPlaylist()))
                && (Podcast18266_Episode.this.audioService.currentIndex == Podcast18266_Episode.this.trackIndex);
            if (!playingThisTrack)
              Podcast18266_Episode.this.restoreCachedProgress(item.uri);
          }
          Podcast18266_Episode.this.updateDownloadMenuItems();
        }
      }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast18266_Episode.this.cacheBound = false;
      Podcast18266_Episode.this.audioCacheService = null;
    }
  };

  // Toggles the elapsed-time label on and off while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    // INVISIBLE rather than GONE, so the layout does not shift while blinking.
    public final void run()
    {
      if (Podcast18266_Episode.this.timeCurrentView != null)
      {
        Podcast18266_Episode.this.timeCurrentView.setVisibility(Podcast18266_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Podcast18266_Episode.this.blinkVisible = !Podcast18266_Episode.this.blinkVisible;
      }
    }
  });

  // Refreshes the seek bar once a second while this track is playing.
  private Runnable seekUpdater = new Runnable()
  {
    public final void run()
    {
      // The updater runs while the service is playing or paused, but it reschedules itself only
      // while playing. After a pause it makes one last update and then stops.
      if ((Podcast18266_Episode.this.seekBar != null) && (Podcast18266_Episode.this.audioService != null)
          && ((Podcast18266_Episode.this.audioService.isPlaying()) || (Podcast18266_Episode.this.audioService.isPaused())))
      {
        if ((Podcast18266_Episode.this.playlist != null)
            && (Podcast18266_Episode.this.playlist.isSamePlaylist(Podcast18266_Episode.this.audioService.getPlaylist()))
            && (Podcast18266_Episode.this.audioService.currentIndex == Podcast18266_Episode.this.trackIndex))
        {
          int position = Podcast18266_Episode.this.audioService.getPosition();
          // Any position of zero or below shows an empty bar and "0:00".
          if (position > 0)
          {
            Podcast18266_Episode.this.seekBar.setProgress(position);
            Podcast18266_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
          }
          else
          {
            Podcast18266_Episode.this.seekBar.setProgress(0);
            Podcast18266_Episode.this.setCurrentTime("0:00");
          }
        }
        if (Podcast18266_Episode.this.audioService.isPlaying())
          Podcast18266_Episode.this.seekBar.postDelayed(Podcast18266_Episode.this.seekUpdater, 1000L);
      }
    }
  };

  /**
   * Finds the view lazily and caches it. onStop clears the cache so the view is looked up again
   * after a restart.
   */
  private SeekBar getSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    return this.seekBar;
  }

  /**
   * The cache's state wins unless it is NONE. For example, a DOWNLOADED file that starts playing
   * shows DOWNLOADED, and an unknown URL shows the fallback PLAYING. With no cache service bound,
   * the fallback is always used.
   */
  private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback)
  {
    CacheItem.CacheState state;
    if (this.audioCacheService != null)
      state = this.audioCacheService.getState(url);
    else
      state = CacheItem.CacheState.NONE;
    if (state != CacheItem.CacheState.NONE)
      return state;
    return fallback;
  }

  private void applyToolbarColor(int color)
  {
    // -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
    // accentColor keeps its previous value.
    if (color == -1)
    {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
        this.accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, theme));
    }
    else
    {
      this.accentColor = color;
    }
    // The play and pause icons are tinted with SRC_IN, so only their shape keeps, in the accent
    // color. Each view is skipped when it is missing from the layout.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(this.accentColor);
    TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setTextColor(this.accentColor);
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(this.accentColor);
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null)
      trackText.setTextColor(this.accentColor);
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null)
      dateText.setTextColor(this.accentColor);
  }

  private void startPlaybackService(Intent intent)
  {
    // The service is started before binding so it keeps running after this screen unbinds in
    // onStop.
    startService(intent);
    // When a bind is still needed, onServiceConnected refreshes the seek bar. An already bound
    // service is refreshed at once.
    if (!this.serviceBound)
    {
      this.serviceBinding = true;
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    updateSeekBar();
  }

  /**
   * Skips ids that are already in the menu, so building the menu again never duplicates an entry.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleId)
  {
    if (menu.findItem(id) == null)
      menu.add(0, id, 0, titleId);
  }

  private void setStatusFromState(CacheItem.CacheState state)
  {
    if (this.statusTextView == null)
      this.statusTextView = ((TextView)findViewById(R.id.status_text));
    if (this.statusTextView != null)
    {
      // STOPPED and READY clear the status line; every other state shows its label from getLabel.
      if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY))
        this.statusTextView.setText(state.getLabel(this));
      else
        this.statusTextView.setText("");
    }
  }

  /**
   * Called from FileDownloaderReceiver with scaled byte counts. The bar hides once progress
   * reaches max: 50 of 100 stays visible, and 100 of 100 is gone.
   */
  static void showDownloadProgress(Podcast18266_Episode episode, int progress, int max)
  {
    if (episode.downloadProgress == null)
      episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
    if (episode.downloadProgress != null)
    {
      episode.downloadProgress.setMax(max);
      episode.downloadProgress.setProgress(progress);
      episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Applies a state broadcast for the shown track. Its branches follow updatePlaybackState, which
   * reads the state from the bound service instead, so a change to one likely needs the same
   * change in the other.
   */
  static void handlePlaybackState(Podcast18266_Episode episode, AudioService.PlaybackState state)
  {
    episode.updatePlayButtons(state == AudioService.PlaybackState.Playing);
    CacheItem.CacheState status;
    if (state == AudioService.PlaybackState.Playing)
    {
      episode.updateSeekBar();
      episode.stopBlink();
      status = episode.resolveCacheState(episode.getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      episode.startBlink();
      status = CacheItem.CacheState.PAUSED;
    }
    else if (state == AudioService.PlaybackState.Stopped)
    {
      episode.resetSeekBar();
      episode.stopBlink();
      status = episode.resolveCacheState(episode.getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
    }
    else
    {
      // Preparing shows "buffering" only for a remote item the cache does not hold. Preparing and
      // any other state return without calling setStatusFromState, so the previous status text
      // stays.
      if (state == AudioService.PlaybackState.Preparing)
      {
        episode.stopBlink();
        if (episode.playlist != null)
        {
          AudioItem item = episode.playlist.getItem(episode.trackIndex);
          if ((item != null) && (item.isRemote()) && ((episode.audioCacheService == null) || (!episode.audioCacheService.isCached(item.uri))))
            episode.setStatusMessage(episode.getString(R.string.buffering));
        }
      }
      return;
    }
    episode.setStatusFromState(status);
  }

  /**
   * Stores the state together with the player's current position when the audio service is on this
   * track. Otherwise the position is -1, so only the state is written and any saved position is
   * kept.
   */
  static void saveCacheState(Podcast18266_Episode episode, String url, CacheItem.CacheState state)
  {
    if ((url != null) && (episode.audioCacheService != null) && (episode.playlist != null))
    {
      int position;
      // Only the service's live position counts here; when the service is on another track,
      // setState keeps the position saved earlier.
      if ((episode.audioService != null) && (episode.isPlayingThisTrack()))
        position = episode.audioService.getPosition();
      else
        position = -1;
      if (position != -1)
      {
        episode.audioCacheService.setProgressState(url, position, state);
        return;
      }
      episode.audioCacheService.setState(url, state);
    }
  }

  /**
   * Decides how to start the selected track. Local files, resources and live streams play
   * directly. Remote items play from the cache if cached, stream in STREAM mode, and otherwise
   * get downloaded. Other items do nothing.
   */
  private void playEpisode(PlayerType mode)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex)))
      return;
    // The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX extra
    // refers to this playlist.
    if (this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
    }
    // isValidIndex was checked, but getItem can still return null, and then nothing starts.
    AudioItem item = this.playlist.getItem(this.trackIndex);
    if (item == null)
      return;
    if ((!item.isLocalFile()) && (!item.isAsset()) && (!item.type.isLiveStream()))
    {
      if ((!item.type.isLiveStream()) && (item.isRemote()))
      {
        if (this.audioCacheService != null)
        {
          // The cached copy plays with the seek bar's position as SEEK_TO. The same position is
          // saved in the cache, so the next visit restores it.
          if (this.audioCacheService.isCached(item.uri))
          {
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            this.audioCacheService.setProgress(item.uri, position);
            // The status is STREAMING only when the service's current item is this file and it is
            // streaming; otherwise it is PLAYING.
            setStatusFromState((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming())
                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startPlaybackService(intent);
            return;
          }
          // An uncached file in STREAM mode streams at once. The status is PLAYING only if the
          // service already plays this file from the cache.
          if (mode == PlayerType.STREAM)
          {
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            this.audioCacheService.setProgress(item.uri, position);
            setStatusFromState((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isPlayingFromCache())
                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startPlaybackService(intent);
            return;
          }
          // In any mode other than STREAM, an uncached file is downloaded instead of played, and
          // only when canDownload allows it. No PLAY intent is sent on this path.
          if (canDownload(item.uri))
          {
            String url = item.uri;
            if ((url != null) && (url.length() > 0))
            {
              if (StorageUtils.isExternalStorageAvailable())
              {
                // The seek position is saved before the download starts, so the later playback
                // resumes from it.
                this.audioCacheService.setProgress(item.uri, getSeekPosition());
                if (!this.audioCacheService.download(url, true))
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                return;
              }
              // Without external storage only a toast appears; nothing is queued.
              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
          }
        }
        else
        {
          // A remote item cannot be played or downloaded until the cache service is bound.
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
    else
    {
      // Local files, assets and live streams skip the cache checks. Their position is still saved
      // when the cache is bound.
      Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", this.trackIndex);
      intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
      if (this.audioCacheService != null)
        this.audioCacheService.setProgress(item.uri, position);
      setStatusFromState(CacheItem.CacheState.PLAYING);
      startPlaybackService(intent);
    }
  }

  /**
   * Exactly one of play and pause is visible. The surrounding buttons view gets the opposite
   * listener, so tapping anywhere in it pauses while playing and plays otherwise.
   */
  private void updatePlayButtons(boolean playing)
  {
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null)
      this.buttonsView.setOnClickListener(playing ? this.pauseListener : this.playListener);
    if (this.playButton != null)
      this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (this.pauseButton != null)
      this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
  }

  /**
   * Returns false with no cache service. Otherwise a download is refused while the URL is QUEUED,
   * DOWNLOADING, DOWNLOADED or PLAYING, so NONE or CANCELLED, for example, allow it.
   */
  private boolean canDownload(String url)
  {
    if (this.audioCacheService == null)
      return false;
    CacheItem.CacheState state = this.audioCacheService.getState(url);
    return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED)
        && (state != CacheItem.CacheState.PLAYING);
  }

  /**
   * Fills every detail view for one playlist item, then syncs status, progress, seek bar, menus
   * and buttons. An index with no item returns early and leaves trackIndex and the views
   * unchanged.
   */
  private void loadTrack(int index)
  {
    if (this.playlist == null)
      return;
    AudioItem item = this.playlist.getItem(index);
    if (item == null)
      return;
    this.trackIndex = index;
    String title = item.title;
    String description = item.description;
    String dateText = "";
    if ((item.date != null) && (item.date.length() > 0))
    {
      // A date that parses is shown relative to now, at one-minute resolution. A date that does
      // not parse is shown as its raw string.
      Date published = DateParser.parse(item.date);
      Date now = new Date();
      if (published != null)
        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), 60000L, 327680).toString();
      else
        dateText = item.date;
    }
    TextView titleView = (TextView)findViewById(R.id.title_text);
    if (titleView != null)
      titleView.setText(title);
    TextView trackView = (TextView)findViewById(R.id.track_text);
    if ((this.trackIndex != -1) && (this.playlist != null))
    {
      // The label is one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the x_of_y
      // string.
      String trackLabel = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
      if (trackView != null)
      {
        trackView.setText(trackLabel);
        trackView.setVisibility(View.VISIBLE);
      }
    }
    else if (trackView != null)
    {
      trackView.setVisibility(View.GONE);
    }
    TextView dateView = (TextView)findViewById(R.id.date_text);
    if ((dateText != null) && (dateText.length() > 0))
    {
      if (dateView != null)
      {
        dateView.setText(dateText);
        dateView.setVisibility(View.VISIBLE);
      }
    }
    else if (dateView != null)
    {
      dateView.setVisibility(View.GONE);
    }
    TextView descriptionView = (TextView)findViewById(R.id.description_text);
    if (descriptionView != null)
      descriptionView.setText(description == null ? getString(R.string.no_description) : description);
    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistView = (TextView)findViewById(R.id.artist_text);
    // A null artist is treated as empty, which hides the heading, the divider line and the text
    // together.
    String artist = item.artist != null ? item.artist : "";
    if (artist.length() > 0)
    {
      if (artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistView != null)
      {
        artistView.setText(artist);
        artistView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistView != null)
        artistView.setVisibility(View.GONE);
    }
    refreshCacheStatus(item.uri);
    // The download bar stays only while this URL is downloading, so a bar left from another track
    // is hidden.
    if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
      hideDownloadProgress();
    // A duration of 90 sets the seek bar max to 90000. With no positive duration, the total label
    // and the max keep the previous track's values.
    if (item.duration > 0)
    {
      setTotalTime(TimeFormatter.formatDuration(item.duration));
      if (getSeekBar() != null)
        this.seekBar.setMax(item.duration * 1000);
    }
    // The saved position is restored after the max is raised, so it is not clamped.
    restoreCachedProgress(item.uri);
    updateGotoCurrentTrackItem();
    updateDownloadMenuItems();
    updatePlaybackState();
    getActivityTitleForAnalytics();
    // The event names the screen through ActivityIdResolver and analyticsId, and carries the track
    // title.
    FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, this.analyticsId) + ")", "Show Track", title);
  }

  /**
   * True when the service holds this same playlist, whatever track it is on.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private boolean isDownloading(String url)
  {
    if (this.audioCacheService == null)
      return false;
    return this.audioCacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Compares the playlist's own current index with the shown track, without asking the service.
   */
  private boolean isCurrentTrack()
  {
    return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
  }

  private boolean isQueuedOrDownloading(String url)
  {
    if (this.audioCacheService == null)
      return false;
    CacheItem.CacheState state = this.audioCacheService.getState(url);
    return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * True when the service holds this playlist and its currentIndex is the shown track. It says
   * nothing about whether the track is playing, paused or stopped.
   */
  private boolean isPlayingThisTrack()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
        && (this.audioService.currentIndex == this.trackIndex);
  }

  /**
   * An empty or null URL never matches, so the "" that getCurrentFileUrl returns without an item
   * never counts as the current file.
   */
  private boolean isCurrentFile(String url)
  {
    return (url != null) && (url.length() > 0) && (url.equals(getCurrentFileUrl()));
  }

  private CacheItem.CacheState getCacheState(String url)
  {
    if (this.audioCacheService != null)
      return this.audioCacheService.getState(url);
    return CacheItem.CacheState.NONE;
  }

  /**
   * Acts only when the service is on the shown track. The cache records PAUSED before the PAUSE
   * intent is sent.
   */
  private void pausePlayback()
  {
    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
        && (this.audioService.currentIndex == this.trackIndex))
    {
      if (this.audioCacheService != null)
        this.audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
      startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }

  /**
   * The seek bar's progress is the resume position that playEpisode sends; it is 0 when there is
   * no seek bar.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null)
      return this.seekBar.getProgress();
    return 0;
  }

  private void setStatusMessage(String message)
  {
    if (this.statusTextView == null)
      this.statusTextView = ((TextView)findViewById(R.id.status_text));
    if (this.statusTextView != null)
      this.statusTextView.setText(message);
  }

  /**
   * Returns "" rather than null when there is no playlist or no item at trackIndex.
   */
  private String getCurrentFileUrl()
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if (item != null)
        return item.uri;
    }
    return "";
  }

  private void refreshCacheStatus(String url)
  {
    if (this.audioCacheService != null)
      setStatusFromState(this.audioCacheService.getState(url));
  }

  private void hideDownloadProgress()
  {
    if (this.downloadProgress == null)
      this.downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    if (this.downloadProgress != null)
      this.downloadProgress.setVisibility(View.GONE);
  }

  /**
   * A positive saved position moves the bar and the label. Zero or less resets both, and a
   * positive position with no seek bar changes nothing.
   */
  private void restoreCachedProgress(String url)
  {
    if (this.audioCacheService != null)
    {
      int position = this.audioCacheService.getProgress(url);
      if ((position > 0) && (getSeekBar() != null))
      {
        this.seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatTime(position));
      }
      else if (position <= 0)
        resetSeekBar();
    }
  }

  /**
   * The menu is rebuilt only when the visibility actually changes. The item shows when the service
   * holds this playlist but its current index is another track.
   */
  private void updateGotoCurrentTrackItem()
  {
    if (this.gotoCurrentTrackItem != null)
    {
      boolean visible = this.gotoCurrentTrackItem.isVisible();
      boolean show = (this.audioService != null) && (this.trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
      if (visible != show)
      {
        this.gotoCurrentTrackItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String text)
  {
    if (this.timeTotalView == null)
      this.timeTotalView = ((TextView)findViewById(R.id.time_total));
    if (this.timeTotalView != null)
      this.timeTotalView.setText(text);
  }

  /**
   * Sets the visibility of the download, cancel and delete items from the cache state of the shown
   * URL. The options menu is invalidated only if at least one item changed.
   */
  private void updateDownloadMenuItems()
  {
    boolean changed = false;
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      String url = getCurrentFileUrl();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      // Download and cancel both need a remote, uncached item. They never show together, because
      // canDownload refuses the QUEUED and DOWNLOADING states that cancel needs.
      boolean remoteUncached = (item != null) && (item.isRemote()) && (!this.audioCacheService.isCached(url));
      if (this.downloadItem != null)
      {
        boolean show = (remoteUncached) && (canDownload(url));
        if (this.downloadItem.isVisible() != show)
        {
          this.downloadItem.setVisible(show);
          changed = true;
        }
      }
      if (this.cancelDownloadItem != null)
      {
        boolean show = (remoteUncached) && (isQueuedOrDownloading(url));
        if (this.cancelDownloadItem.isVisible() != show)
        {
          this.cancelDownloadItem.setVisible(show);
          changed = true;
        }
      }
      if (this.deleteItem != null)
      {
        boolean show = (item != null) && (item.isRemote()) && (this.audioCacheService.isCached(getCurrentFileUrl()));
        if (this.deleteItem.isVisible() != show)
        {
          this.deleteItem.setVisible(show);
          changed = true;
        }
      }
    }
    else
    {
      if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
      {
        this.downloadItem.setVisible(false);
        changed = true;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
      {
        this.cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
      {
        this.deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed)
      supportInvalidateOptionsMenu();
  }

  private void setCurrentTime(String text)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Used when a track loads. If the service is on another track, this screen only shows the play
   * button and stops the blink.
   */
  private void updatePlaybackState()
  {
    if (this.audioService == null)
      return;
    if (!isPlayingThisTrack())
    {
      updatePlayButtons(false);
      stopBlink();
      return;
    }
    updatePlayButtons(this.audioService.isPlaying());
    AudioService.PlaybackState state = this.audioService.getState();
    CacheItem.CacheState status;
    if (state == AudioService.PlaybackState.Playing)
    {
      updateSeekBar();
      stopBlink();
      status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      startBlink();
      status = CacheItem.CacheState.PAUSED;
    }
    else if (state == AudioService.PlaybackState.Stopped)
    {
      resetSeekBar();
      stopBlink();
      status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
    }
    else
    {
      if (state == AudioService.PlaybackState.Preparing)
      {
        stopBlink();
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(this.trackIndex);
          if ((item != null) && (item.isRemote()) && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(item.uri))))
            setStatusMessage(getString(R.string.buffering));
        }
      }
      return;
    }
    setStatusFromState(status);
  }

  /**
   * Unlike getSeekBar this looks the view up only when the field is null, and the label is reset
   * even when no seek bar exists.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private void updateSeekBar()
  {
    // The view is always looked up again, so the field never keeps a view from before onStop.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar == null) || (this.audioService == null))
      return;
    boolean thisTrack = (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
        && (this.audioService.currentIndex == this.trackIndex);
    // When prepared on the shown track, the max comes from the service's duration and the live
    // position is shown. The updater is scheduled only while playing.
    if ((this.audioService.isPrepared()) && (thisTrack))
    {
      this.seekBar.setMax(this.audioService.getDuration());
      int position = this.audioService.getPosition();
      String time;
      if (position > 0)
      {
        this.seekBar.setProgress(position);
        time = TimeFormatter.formatTime(position);
      }
      else
      {
        this.seekBar.setProgress(0);
        time = "0:00";
      }
      setCurrentTime(time);
      int duration = this.audioService.getDuration();
      setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
      if (this.audioService.isPlaying())
        this.seekBar.postDelayed(this.seekUpdater, 1000L);
    }
    else
    {
      // Otherwise the bar shows the position saved in the cache, or 0 if neither a cache service
      // nor an item is available.
      AudioItem item;
      if (this.playlist != null)
        item = this.playlist.getItem(this.trackIndex);
      else
        item = null;
      if ((this.audioCacheService != null) && (item != null))
      {
        int position = this.audioCacheService.getProgress(item.uri);
        String time;
        if (position > 0)
        {
          this.seekBar.setProgress(position);
          time = TimeFormatter.formatTime(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTime(time);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
    }
    // The listener is replaced on every call. Only user drags act: they seek the service when it
    // is on this track, and they always update the label and the saved position, so a later
    // playEpisode starts there.
    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
      {
        if ((fromUser) && (Podcast18266_Episode.this.audioService != null))
        {
          if ((Podcast18266_Episode.this.playlist != null)
              && (Podcast18266_Episode.this.playlist.isSamePlaylist(Podcast18266_Episode.this.audioService.getPlaylist()))
              && (Podcast18266_Episode.this.audioService.currentIndex == Podcast18266_Episode.this.trackIndex))
            Podcast18266_Episode.this.audioService.seekTo(progress);
          Podcast18266_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
          if (Podcast18266_Episode.this.audioCacheService != null)
            Podcast18266_Episode.this.audioCacheService.setProgress(Podcast18266_Episode.this.getCurrentFileUrl(), progress);
        }
      }

      public final void onStartTrackingTouch(SeekBar bar)
      {
      }

      public final void onStopTrackingTouch(SeekBar bar)
      {
      }
    });
    // Pause shows only when the service is playing the shown track.
    updatePlayButtons((this.audioService.isPlaying()) && (thisTrack));
  }

  /**
   * Lets AudioServiceReceiver switch to the play button.
   */
  static void showPlayButton(Podcast18266_Episode episode)
  {
    episode.updatePlayButtons(false);
  }

  private void startBlink()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Does nothing until the time label has been found. Otherwise the label is made visible again,
   * so it is not left hidden in the middle of a blink.
   */
  private void stopBlink()
  {
    if ((this.blinker != null) && (this.timeCurrentView != null))
    {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast18266_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The parent screens are named by the activity_000_classes string array resource.
   */
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return true;
  }

  /**
   * Asks the shared parentChecker, with the "material" key, whether a parent screen can be
   * reached.
   */
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  /**
   * The ids 11 to 19 are the entries that onCreateContextMenu adds. Cases that break, rather than
   * return, log a Play event after the switch.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent;
    PlayerType mode;
    switch (item.getItemId())
    {
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
        if (audioItem != null)
        {
          // The pending intent plays this track once the download is done. If the cache is not
          // bound, the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
          int requestCode = RequestCodes.next();
          PendingIntent playIntent = Podcast18266.pendingPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
          if (this.audioCacheService != null)
          {
            this.audioCacheService.downloadFile(getCurrentFileUrl(), false, true, playIntent);
            break;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
          downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
          downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
          startService(downloadIntent);
          break;
        }
      }
      // With no playlist or no item, nothing is downloaded and no Play event is logged.
      return true;
    case 12:
      if (this.audioCacheService != null)
      {
        this.audioCacheService.download(getCurrentFileUrl(), false);
        return true;
      }
      // Without a bound cache, the download is requested through the service intent with AUTOPLAY
      // false.
      intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
      intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
      startService(intent);
      return true;
    case 13:
      if (this.audioCacheService != null)
        this.audioCacheService.cancelDownload(getCurrentFileUrl());
      return true;
    // Stream always plays in STREAM mode, while Play uses the mode from preferences.
    case 14:
      mode = PlayerType.STREAM;
      playEpisode(mode);
      break;
    case 15:
      mode = this.playbackMode;
      playEpisode(mode);
      break;
    case 16:
      // pausePlayback performs the same check itself.
      if (isPlayingThisTrack())
        pausePlayback();
      return true;
    case 17:
      if (isPlaylistActive())
      {
        intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    case 18:
      if (isPlaylistActive())
      {
        // The saved progress cleared is that of the playlist's current item, which can differ from
        // the shown track. The seek bar resets only when the service is on the shown track.
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null))
        {
          AudioItem audioItem = this.playlist.getCurrentItem();
          if (audioItem != null)
            this.audioCacheService.setProgress(audioItem.uri, 0);
        }
        if ((getSeekBar() != null) && (isPlayingThisTrack()))
        {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    case 19:
      if (this.audioCacheService != null)
      {
        this.audioCacheService.deleteCachedFile(getCurrentFileUrl());
        return true;
      }
      intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
      startService(intent);
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    getActivityTitleForAnalytics();
    FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18266");
    return true;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast18266_activity_title);
    // The episode controls are inflated into the stub. If inflate returns null, the stub is
    // hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.episode_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // Long-pressing play, pause or their container opens the menu built in onCreateContextMenu.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playListener);
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this.pauseListener);
      registerForContextMenu(this.pauseButton);
    }
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null)
      registerForContextMenu(this.buttonsView);
    if (this.analyticsId == -1)
      this.analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast18266");
    // Restores the shown index. The track loads here only if a playlist is already set; otherwise
    // onStart loads it from trackIndex.
    if (savedInstanceState != null)
    {
      this.trackIndex = savedInstanceState.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1))
        loadTrack(this.trackIndex);
    }
    if ((this.playlist != null) && (this.trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast18266_PlaylistManager.getCurrentPlaylist();
        loadTrack(index);
      }
    }
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The hardware volume keys change playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Applies the theme accent until onToolbarSwatchReady supplies a swatch color.
    applyToolbarColor(-1);
  }

  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null)
      return;
    // The header is always set. Items are added only when the cache service and the playlist are
    // both available.
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((this.audioCacheService == null) || (this.playlist == null))
      return;
    AudioItem item = this.playlist.getItem(this.trackIndex);
    if ((item != null) && (item.isRemote()) && (!this.audioCacheService.isCached(getCurrentFileUrl())))
    {
      // For a remote, uncached item the menu offers download entries, cancel, stream, pause and
      // stop. Stream is left out while the URL is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
      // PAUSED.
      if ((downloadEnabled) && (canDownload(getCurrentFileUrl())))
      {
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentFileUrl()))
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      String url = getCurrentFileUrl();
      boolean canStream = false;
      if (this.audioCacheService != null)
      {
        CacheItem.CacheState state = this.audioCacheService.getState(url);
        canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED)
            && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED);
      }
      if (canStream)
        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      if ((isPlayingThisTrack()) && (this.audioService.isPlaying()))
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      if ((isPlayingThisTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    }
    else if (this.audioService == null)
    {
      // With no service, isPlayingThisTrack is false, so Play is always added and audioService is
      // never dereferenced.
      if ((!isPlayingThisTrack()) || (!this.audioService.isPlaying()))
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
    }
    else
    {
      if ((!isPlayingThisTrack()) || (!this.audioService.isPlaying()))
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      if ((isPlayingThisTrack()) && (this.audioService.isPlaying()))
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      if ((isPlayingThisTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    }
    // Rewind appears once the seek bar shows any progress, and delete appears whenever the URL is
    // cached.
    if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    if (this.audioCacheService.isCached(getCurrentFileUrl()))
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // These references are kept for updateDownloadMenuItems, updateGotoCurrentTrackItem and
    // onPrepareOptionsMenu.
    this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    // Share is pinned to the toolbar only when showShareOption is set; otherwise it is removed
    // from the menu.
    if (this.showShareOption)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public void onNewIntent(Intent intent)
  {
    // The playlist is replaced by the manager's current one if it has one. Only a TRACK_INDEX
    // other than -1 loads a new track; without it the shown track stays.
    if (intent != null)
    {
      setIntent(intent);
      Playlist current = Podcast18266_PlaylistManager.getCurrentPlaylist();
      if (current != null)
        this.playlist = current;
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
        loadTrack(index);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    switch (item.getItemId())
    {
    // Cancel, delete and download do the same as the matching context items, using the cache
    // service directly or a service intent.
    case R.id.cancel_download:
      if (this.audioCacheService != null)
        this.audioCacheService.cancelDownload(getCurrentFileUrl());
      return true;
    case R.id.delete:
      if (this.audioCacheService != null)
      {
        this.audioCacheService.deleteCachedFile(getCurrentFileUrl());
      }
      else
      {
        Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
        startService(deleteIntent);
      }
      return true;
    case R.id.download:
      if (this.audioCacheService != null)
      {
        this.audioCacheService.download(getCurrentFileUrl(), false);
      }
      else
      {
        Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
        startService(downloadIntent);
      }
      return true;
    case R.id.goto_current_track:
    {
      int message;
      // A current index of -1 toasts no_current_track, and a missing playlist toasts
      // error_no_playlist.
      if (this.playlist != null)
      {
        int current = this.playlist.getCurrentIndex();
        if (current != -1)
        {
          loadTrack(current);
          return true;
        }
        message = R.string.no_current_track;
      }
      else
      {
        message = R.string.error_no_playlist;
      }
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return true;
    }
    // Preferences and share break out of the switch to startActivity; all other cases return
    // directly.
    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      break;
    case R.id.rewind:
      // Same steps as context item 18.
      if (isPlaylistActive())
      {
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null))
        {
          AudioItem audioItem = this.playlist.getCurrentItem();
          if (audioItem != null)
            this.audioCacheService.setProgress(audioItem.uri, 0);
        }
        if ((getSeekBar() != null) && (isPlayingThisTrack()))
        {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    case R.id.share:
    {
      String text = "";
      String shareText = getTitle().toString();
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
        if (audioItem != null)
        {
          String title = audioItem.title;
          String author = audioItem.artist;
          String collection = audioItem.album;
          String pubDate = audioItem.date;
          boolean hasAuthor = (author != null) && (author.length() > 0);
          boolean hasCollection = (collection != null) && (collection.length() > 0);
          boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
          // Author, collection and date go in parentheses in that order: title "Ep", artist "A",
          // album "B" and a date that parses give "Ep (A, B, <date>)", and the uri is appended
          // after a space.
          if ((hasAuthor) || (hasCollection) || (hasDate))
          {
            String details = title + " (";
            if (hasAuthor)
            {
              details = details + author;
              if (hasCollection)
                details = details + ", " + collection;
              if (hasDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null)
                  details = new StringBuilder().append(details).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
              }
            }
            else if (hasCollection)
            {
              details = details + collection;
              if (hasDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null)
                  details = new StringBuilder().append(details).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
              }
            }
            else if (hasDate)
            {
              Date date = DateParser.parse(pubDate);
              if (date != null)
                details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            title = details + ")";
          }
          text = title + " " + audioItem.uri;
        }
        // With no playlist the activity title is shared; with a playlist but no item at
        // trackIndex, the shared text is empty.
        shareText = text;
      }
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
      break;
    }
    case R.id.stop:
      if (isPlaylistActive())
        startService(new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
    startActivity(intent);
    return true;
  }

  public void onPause()
  {
    super.onPause();
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (this.gotoCurrentTrackItem != null)
    {
      // Go-to-current is visible only when the service holds this playlist and its current index
      // is set and differs from the shown track.
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int current = this.playlist.getCurrentIndex();
        this.gotoCurrentTrackItem.setVisible((matches) && (current != -1) && (current != this.trackIndex));
      }
      else
      {
        this.gotoCurrentTrackItem.setVisible(false);
      }
    }
    // The same rules as updateDownloadMenuItems, with downloadEnabled also required.
    if ((downloadEnabled) && (this.audioCacheService != null) && (this.playlist != null))
    {
      String url = getCurrentFileUrl();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean remoteUncached = (item != null) && (item.isRemote()) && (!this.audioCacheService.isCached(url));
      if (this.downloadItem != null)
        this.downloadItem.setVisible((remoteUncached) && (canDownload(url)));
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible((remoteUncached) && (isQueuedOrDownloading(url)));
      if (this.deleteItem != null)
        this.deleteItem.setVisible((item != null) && (item.isRemote()) && (this.audioCacheService.isCached(getCurrentFileUrl())));
    }
    else
    {
      if (this.downloadItem != null)
        this.downloadItem.setVisible(false);
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible(false);
      if (this.deleteItem != null)
        this.deleteItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume()
  {
    super.onResume();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", this.trackIndex);
  }

  public void onStart()
  {
    super.onStart();
    // The playlist comes from Podcast18266_PlaylistManager when none is held. The track comes from
    // trackIndex if set, otherwise from the intent's TRACK_INDEX extra.
    if (this.playlist == null)
      this.playlist = Podcast18266_PlaylistManager.getCurrentPlaylist();
    if (this.playlist != null)
    {
      if (this.trackIndex != -1)
      {
        loadTrack(this.trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
            loadTrack(index);
        }
      }
    }
    // The play mode is read again on every start, so a change made in PodcastPreferences applies
    // on return.
    this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      // The START action and player type 2 go with the bind intent; playback itself is only
      // requested later by PLAY intents.
      Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // The service is also started explicitly so it outlives the binding.
      bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.selectFile("audio_cache.dat");
      this.audioCacheService.preload("Podcast18266_cache.dat");
    }
    // Each receiver is registered only when its field is null; onStop unregisters it and clears
    // the field, so each start registers it once.
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
    }
    if (this.downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null)
        this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    // audioService is still null here after onStop, so this mostly looks up the seek bar; live
    // values arrive through onServiceConnected.
    updateSeekBar();
  }

  public void onStop()
  {
    super.onStop();
    // The cache is asked to save while the service reference is still held, before the unbind
    // below clears it.
    AudioCacheService.requestSave(this, this.audioCacheService);
    // Unbinding when only the bind flag is set also cancels a connection that has not arrived yet.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
      this.audioService = null;
    }
    if ((this.cacheBound) || (this.cacheBindRequested))
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.audioCacheService = null;
    }
    if (this.audioReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.downloaderReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    // Cleared so getSeekBar, setStatusFromState and updateSeekBar find fresh views after the next
    // start.
    this.statusTextView = null;
    this.seekBar = null;
    // onServiceConnected starts the blink again for a paused track on the next start.
    stopBlink();
  }

  /**
   * color of -1 means there is no swatch, and the backgrounds stay unchanged. The accent is
   * still applied, falling back to the theme for -1.
   */
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1)
    {
      this.toolbarSwatchColor = color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarSwatchColor);
      LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
      if (header != null)
        header.setBackgroundColor(this.toolbarSwatchColor);
    }
    applyToolbarColor(textColor);
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Each action returns after it is handled. NOW_PLAYING_TEXT_CHANGED is accepted and ignored.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
        // State is applied only for player type 2, when the playlist's current index is the shown
        // track and the broadcast's item matches it. Any other state broadcast resets this screen
        // to stopped.
        if ((playerType == 2) && (Podcast18266_Episode.this.playlist != null) && (currentItem != null)
            && (Podcast18266_Episode.this.playlist.getCurrentIndex() == Podcast18266_Episode.this.trackIndex)
            && (currentItem.isSameAs(Podcast18266_Episode.this.playlist.getCurrentItem())))
        {
          Podcast18266_Episode.handlePlaybackState(Podcast18266_Episode.this, AudioService.PlaybackState.valueOf(state));
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
            Podcast18266_Episode.this.updateGotoCurrentTrackItem();
        }
        else
        {
          Podcast18266_Episode.this.resetSeekBar();
          Podcast18266_Episode.showPlayButton(Podcast18266_Episode.this);
          Podcast18266_Episode.this.stopBlink();
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
        // Only positions for the shown file move the bar, and each one is also saved to the cache
        // as its resume position.
        if (Podcast18266_Episode.this.isCurrentFile(file))
        {
          int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
          if (Podcast18266_Episode.this.getSeekBar() != null)
          {
            Podcast18266_Episode.this.seekBar.setProgress(position);
            Podcast18266_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (Podcast18266_Episode.this.audioCacheService != null)
            Podcast18266_Episode.this.audioCacheService.setProgress(file, position);
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        return;
      if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
      {
        int index = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
        // Reloads only when the service moved to a different track of this playlist than the
        // one shown.
        if ((index != Podcast18266_Episode.this.trackIndex) && (Podcast18266_Episode.this.isPlaylistActive()))
          Podcast18266_Episode.this.loadTrack(index);
        return;
      }
      // The error status is shown only while the audio service is bound.
      if (("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) && (Podcast18266_Episode.this.audioService != null))
        Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.ERROR);
    }
  }

  final class PauseClickListener
    implements View.OnClickListener
  {
    PauseClickListener()
    {
    }

    public final void onClick(View v)
    {
      Podcast18266_Episode.this.pausePlayback();
    }
  }

  final class PlayClickListener
    implements View.OnClickListener
  {
    PlayClickListener()
    {
    }

    /**
     * Plays in the preferred mode and logs a Play event on each click.
     */
    public final void onClick(View v)
    {
      Podcast18266_Episode.this.playEpisode(Podcast18266_Episode.this.playbackMode);
      Podcast18266_Episode.this.getActivityTitleForAnalytics();
      FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18266");
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // LOADED refreshes the menus only for the two cache files selected in onServiceConnected and
      // onStart. Every other action is matched against the shown URL.
      if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
        if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast18266_cache.dat"))))
          Podcast18266_Episode.this.updateDownloadMenuItems();
        return;
      }
      if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
          Podcast18266_Episode.this.updateDownloadMenuItems();
        return;
      }
      if (("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action))
          || ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          // A finished or already cached download hides the progress bar and stores DOWNLOADED.
          // Through saveCacheState, the live position is stored too when the service is on this
          // track.
          Podcast18266_Episode.this.hideDownloadProgress();
          Podcast18266_Episode.this.updateDownloadMenuItems();
          Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.DOWNLOADED);
          Podcast18266_Episode.saveCacheState(Podcast18266_Episode.this, url, CacheItem.CacheState.DOWNLOADED);
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          // "Deleted" shows for 4.5 seconds. Then the status comes from playback if the service is
          // playing or paused, and otherwise from the cache state.
          Podcast18266_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
          if (Podcast18266_Episode.this.uiHandler != null)
            Podcast18266_Episode.this.uiHandler.postDelayed(new Runnable()
            {
              public void run()
              {
                if (Podcast18266_Episode.this.audioService != null)
                {
                  if (Podcast18266_Episode.this.audioService.isPlaying())
                    Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.PLAYING);
                  else if (Podcast18266_Episode.this.audioService.isPaused())
                    Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.PAUSED);
                  else if (Podcast18266_Episode.this.audioCacheService != null)
                    Podcast18266_Episode.this.setStatusFromState(Podcast18266_Episode.this.audioCacheService.getState(Podcast18266_Episode.this.getCurrentFileUrl()));
                }
                else if (Podcast18266_Episode.this.audioCacheService != null)
                {
                  Podcast18266_Episode.this.setStatusFromState(Podcast18266_Episode.this.audioCacheService.getState(Podcast18266_Episode.this.getCurrentFileUrl()));
                }
                Podcast18266_Episode.this.updateDownloadMenuItems();
              }
            }
            , 4500L);
          Toast.makeText(Podcast18266_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.CANCELLED);
          Podcast18266_Episode.this.updateDownloadMenuItems();
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
          // A non-empty error message is shown in the error_message string; otherwise the generic
          // ERROR label is used.
          if ((errorMessage != null) && (errorMessage.length() > 0))
            Podcast18266_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.ERROR);
          Podcast18266_Episode.this.updateDownloadMenuItems();
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
        if ((file != null) && (file.length() > 0) && (file.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
          if (status != null)
          {
            // The STATUS extra must name a CacheState constant; the new state updates the status
            // line and the menus.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
            Podcast18266_Episode.this.setStatusFromState(state);
            Podcast18266_Episode.this.updateDownloadMenuItems();
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0L);
          // With a known total, the status shows progress of the total and the bar shows scaled
          // units. An unknown total of 0 updates only the status text and leaves the bar as it
          // was.
          if (totalBytes > 0L)
          {
            Podcast18266_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            // Byte counts go through toProgressUnits before they reach the int-based ProgressBar.
            Podcast18266_Episode.showDownloadProgress(Podcast18266_Episode.this, TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
          }
          else
          {
            Podcast18266_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          Podcast18266_Episode.this.updateDownloadMenuItems();
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          // A cancelled or failed download hides the bar and refreshes the menus, so download can
          // be offered again.
          Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.CANCELLED);
          Podcast18266_Episode.this.hideDownloadProgress();
          Podcast18266_Episode.this.updateDownloadMenuItems();
        }
        return;
      }
      if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action))
      {
        String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (url.equals(Podcast18266_Episode.this.getCurrentFileUrl())))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0))
            Podcast18266_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            Podcast18266_Episode.this.setStatusFromState(CacheItem.CacheState.ERROR);
          Podcast18266_Episode.this.hideDownloadProgress();
          Podcast18266_Episode.this.updateDownloadMenuItems();
        }
      }
    }
  }
}
