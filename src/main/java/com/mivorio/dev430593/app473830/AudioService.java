/*
 * Holds one MediaPlayer at a time. Play releases the old player, sets the new data source by the
 * kind of track and prepares it asynchronously; onPrepared starts it, and a main-thread Runnable
 * broadcasts the position each second while it plays. setState is the only place that changes the
 * state: it also updates the playlist's copy and the track's cache state, and broadcasts
 * STATE_CHANGED. A static instance lets playlist managers post loaded or expanded playlists onto
 * the main thread, where a waiting play request is completed.
 */
package com.mivorio.dev430593.app473830;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets, files, cached copies of remote
 * files and streams. Screens bind to it (ServiceBinder) and send it intents; it tells them what
 * it does through local broadcasts. When a track ends it goes on as the playlist's repeat and
 * shuffle modes say. While it plays it is a foreground service with a notification.
 *
 * A PLAY intent may name its playlist (PLAYLIST_ID) and carry the playlist manager's load request
 * (PLAYLIST_LOAD_INTENT). When the service does not hold that playlist, it sends the request and
 * plays once the manager reports the list through onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app473830.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    static final String EXTRA_AUDIO_ITEM = EXTRA_PREFIX + "AUDIO_ITEM";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev430593.app473830.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running service, for the playlist managers' static calls. Main thread only. */
    private static AudioService instance;
    /**
     * Posts to the main looper, so the static callbacks and the position updater run on the same
     * thread as the service's lifecycle methods.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Kind of screen that handed over the playlist (2 podcast, 3 radio); sent with STATE_CHANGED. */
    public int playerType;
    /** Index in the playlist of the track the player holds, -1 for none. */
    public int currentIndex = -1;

    /**
     * The list the controls act on; after a screen hands over another list, it may differ from
     * playingPlaylist.
     */
    private Playlist playlist;
    /** Set when the manager reports the held playlist expanded: a newer copy is saved. */
    private boolean playlistStale;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem playingItem;
    /** The playlist the player's track came from: a track is the same only within it. */
    private Playlist playingPlaylist;
    /**
     * streaming is set when the source is the remote uri, and fromCache when it is the cached
     * copy; releasePlayer resets both.
     */
    private boolean streaming;
    private boolean fromCache;
    /** Whether cached copies of remote tracks are played (screens with a cache turn it on). */
    private boolean active;
    /**
     * Milliseconds to seek to in onPrepared; 0 or less starts at the beginning.
     */
    private int startPosition;

    /**
     * The play request held while a playlist load is under way; a null pendingPlaylistId means
     * none is waiting.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private int pendingSeek;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null, and play neither reads nor updates the cache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing, so a pause or stop ends the chain at its next
            // run; onPrepared and resume remove any queued run before posting, so only one chain
            // runs.
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                intent.putExtra(EXTRA_FILE, playingItem.uri);
                broadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by a playlist manager (on its worker thread) when it has read a saved playlist. A
     * play request waiting for that playlist goes ahead with it.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the waiting request is used; other loads, and
                // loads that arrive when no service is running, are ignored.
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // A negative requested index means the playlist's own current track, at least
                    // 0: pendingIndex -1 with a saved current index of 4 plays track 4, unless
                    // pendingTitle points to another row.
                    int index = service.pendingIndex < 0
                            ? Math.max(loaded.getCurrentIndex(), 0) : service.pendingIndex;
                    service.play(service.findIndex(index, service.pendingTitle), service.pendingSeek);
                }
            }
        });
    }

    /**
     * Called by a playlist manager when it has expanded a playlist. If the service holds that
     * playlist, a later play request naming it reloads the saved copy.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only flags the held list; handlePlay then treats it as not held and sends the
                // load request again.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)) {
                    service.playlistStale = true;
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Bound for the whole life of the service and unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Binding screens can set playerType too, and later STATE_CHANGED broadcasts report
            // it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Nothing is done without an action; START_NOT_STICKY asks the system not to recreate the
        // service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the started state; the service is destroyed once no screen is bound to
            // it.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when the playlist agrees to move; its new current index picks the track,
            // which starts at 0 ms.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // Always answered with STATE_CHANGED: the item paused, or none when nothing played.
            if (state == PlaybackState.Playing) {
                pause();
            } else {
                broadcastState(null);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when the paused track has the same type and uri as the item given;
            // anything else is ignored.
            if (state == PlaybackState.Paused && playingItem != null && playingItem.isSameAs(item)) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The player and the position updates go first, then the cache binding and the static
        // instance, so later static callbacks find no service.
        releasePlayer();
        mainHandler.removeCallbacks(positionUpdater);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A playlist counts as held when one is set, it has not been expanded since, and the
        // request names either no playlist or this one.
        boolean holdsPlaylist = playlist != null && !playlistStale
                && (playlistId == null || playlistId.equals(playlist.id));
        // Without a load intent the request goes on with whatever playlist is held; with one, the
        // request is stored and completed later by onPlaylistLoaded.
        if (!holdsPlaylist && loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;
            pendingSeek = seekTo;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The load will never report back, so the waiting request is dropped and screens
                // get an ERROR broadcast.
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
            return;
        }
        // No playlist and no way to load one: the request is ignored.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        index = findIndex(index, title);
        AudioItem item = playlist.getItem(index);
        // The same track from the same playlist is not restarted unless stopped: a paused one
        // resumes, a playing or preparing one goes on, and seekTo is ignored.
        if (item != null && item.isSameAs(playingItem) && playlist.isSamePlaylist(playingPlaylist) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index, seekTo);
    }

    /**
     * The index of the track titled title: the given index when its track has that title (or no
     * title is given), else the first track with it.
     */
    private int findIndex(int index, String title)
    {
        AudioItem item = playlist.getItem(index);
        // Example: index 3 with title B, where track 3 is titled A and track 5 is titled B, gives
        // 5; if no track is titled B, 3 is kept.
        if (title == null || title.length() == 0 || (item != null && title.equals(item.title))) {
            return index;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    private void play(int index, int seekTo)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old track is marked STOPPED in the cache before playingItem is replaced, because
        // recordCacheState works on the item it is given.
        releasePlayer();
        recordCacheState(playingItem, PlaybackState.Stopped);
        playlist.setCurrentIndex(index);
        currentIndex = index;
        playingItem = item;
        playingPlaylist = playlist;
        startPosition = seekTo;
        streaming = false;
        fromCache = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset is read below the playlist folder and a local file by its path. Otherwise
            // the cached copy is used when the service is active and the cache has it, else the
            // remote uri, which counts as streaming.
            if (item.isAsset()) {
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else if (active && cacheService != null && cacheService.isCached(item.uri)) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                fromCache = true;
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
                streaming = true;
            }
        } catch (IOException e) {
            // A source that cannot be opened stops playback, removes the notification and reports
            // the message; the playlist's current index has already moved to this track.
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopForeground(true);
            broadcastError(e.toString());
            return;
        }
        // Screens hear of the new track and its title before STATE_CHANGED reports Preparing.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);
        setState(PlaybackState.Preparing);
        // The service is in the foreground from preparation on, with the new title in the
        // notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Returns at once; onPrepared or onError follows later as a callback.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The seek is requested before start, so a saved position resumes where it was; 0 plays
        // from the beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        mainHandler.removeCallbacks(positionUpdater);
        mainHandler.post(positionUpdater);
    }

    /**
     * The track ended: the playlist picks the next one by its repeat and shuffle modes, or
     * playback stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.unable_to_play_track));
        return true;
    }

    private void pause()
    {
        // Only a playing player is paused, so in Preparing or Stopped nothing happens;
        // stopForeground(false) leaves the foreground but keeps the notification.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    private void resume()
    {
        // Relies on a paused player: both callers check for Paused first, and player is null after
        // a release.
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        mainHandler.removeCallbacks(positionUpdater);
        mainHandler.post(positionUpdater);
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
        fromCache = false;
    }

    private void setState(PlaybackState newState)
    {
        // Keeps the held playlist's state equal to the service's; setPlaylist copies it into a new
        // list as well.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        recordCacheState(playingItem, newState);
        broadcastState(playingItem);
    }

    /**
     * Records the player's state for its track in the cache, where the screens read it:
     * STREAMING or PLAYING while playing, PAUSED while paused, STOPPED once stopped or no longer
     * current.
     */
    private void recordCacheState(AudioItem item, PlaybackState playbackState)
    {
        if (cacheService == null || item == null) {
            return;
        }
        // Example: a streamed track that plays is STREAMING, and becomes STOPPED once stopped; a
        // track whose cache state is not playing, streaming or paused, such as DOWNLOADED, keeps
        // it. Preparing changes nothing.
        CacheItem.CacheState cached = cacheService.getState(item.uri);
        if (playbackState == PlaybackState.Playing) {
            cacheService.setState(item.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else if (playbackState == PlaybackState.Paused) {
            cacheService.setState(item.uri, CacheItem.CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped && (cached == CacheItem.CacheState.PLAYING
                || cached == CacheItem.CacheState.STREAMING || cached == CacheItem.CacheState.PAUSED)) {
            cacheService.setState(item.uri, CacheItem.CacheState.STOPPED);
        }
    }

    private void broadcastState(AudioItem item)
    {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state goes by name and the item as a Parcelable; a null item means there is no
        // track.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, item);
        broadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Only receivers whose filter lists CATEGORY_DEFAULT match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build; creating a channel with an id that exists does not add a second
            // channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launch screen.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes over a screen's playlist. When it holds the track playing now, that track stays
     * current in it: at its own current index, else at the first row with that track.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        playlistStale = false;
        if (playlist != null) {
            // Example: the old list is playing track 7, and a new copy of the same list has
            // current index 2 holding another track; indexOf finds row 7, which becomes current.
            // When the track is not found, the list keeps its own index.
            if (playingItem != null && playlist.isSamePlaylist(playingPlaylist)) {
                int index = playingItem.isSameAs(playlist.getCurrentItem())
                        ? playlist.getCurrentIndex() : playlist.indexOf(playingItem);
                if (index != -1) {
                    playlist.setCurrentIndex(index);
                    currentIndex = index;
                }
            }
            playlist.state = state;
        }
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track the player holds (also after it stopped), or an empty item before the first.
     */
    public AudioItem getCurrentItem()
    {
        return playingItem != null ? playingItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack()
    {
        return playingItem != null;
    }

    public String getNowPlayingText()
    {
        return playingItem != null ? playingItem.title : getString(R.string.no_track);
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the player has a track ready: playing or paused.
     */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean isPlayingFromCache()
    {
        return fromCache;
    }

    /**
     * Position in the track in milliseconds, -1 when no track is ready.
     */
    public int getPosition()
    {
        // Guarded by state because the player is null or not ready outside Playing and Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, 0 when no track is ready.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int millis)
    {
        // Seeks in Preparing or Stopped are dropped, not kept for onPrepared.
        if (isPrepared()) {
            player.seekTo(millis);
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
