/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * rewind, share and inspect episodes. The playlist is built straight from resource arrays, or
 * loaded and expanded by the Podcast18264_PlaylistManager service, whose replies come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers four local receivers, and onStop undoes all of it, so every service reference is
 * valid only between those two calls. The playlist, the services and the adapter share state
 * through fields on the activity. CacheSyncTask runs in the background after each connect or cache
 * load and brings cache entries in line with files on disk and the player's state.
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
 * Acts as the list's click and context-menu listener and as the adapter's listener, so
 * PlaylistAdapter calls back into this activity for row clicks and context menus.
 */
public class Podcast18264 extends MivorioActivity
    implements View.OnClickListener,
    ItemListeners.ItemClickListener,
    ItemListeners.ContextMenuListener,
    PlaylistAdapter.AdapterListener,
    PlaylistAdapter.AdapterCacheListener
{
    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both adopt the playlist the
     * manager left in its static slot. NOT_LOADED starts an expand, which in turn ends in EXPANDED
     * or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before this.playlist is replaced, so it compares against the playlist
                // shown until now. It is true when a service is bound and either holds no playlist
                // or holds the same one, and only then is the service handed the new instance
                // below.
                boolean playing = (Podcast18264.this.audioService != null) && ((Podcast18264.this.audioService.getPlaylist() == null) || (Podcast18264.this.audioService.getPlaylist().isSamePlaylist(Podcast18264.this.playlist)));
                // Every loaded playlist takes the repeat mode stored by setRepeatMode and the order
                // from getPlaybackOrder, whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Podcast18264.this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode orderMode = Podcast18264.this.getPlaybackOrder();
                // A null here leaves the current list and menu untouched, and no save is started.
                Playlist playlist = Podcast18264_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast18264.this.playlist = playlist;

                    Podcast18264.this.playlist.repeatMode = repeatMode;
                    Podcast18264.this.playlist.shuffleMode = orderMode;

                    // Copies the service's current index and playback state onto the new instance
                    // before the adapter redraws, so the highlighted row matches what is playing.
                    // If the service holds a different playlist, the sync returns without handing
                    // anything over.
                    Podcast18264.this.syncPlaylistWithService(Podcast18264.this.playlist);
                    Podcast18264.this.refreshAdapter();
                    // Saved at once so the stored file carries the repeat and order modes just
                    // applied. The EXPANDED branch skips this because expandPlaylist already asks
                    // the manager to save after expanding.
                    Podcast18264.this.savePlaylist();
                    if (playing)
                    {
                        Podcast18264.this.audioService.setPlaylist(Podcast18264.this.playlist);
                        Podcast18264.this.audioService.playerType = 2;
                    }
                    // Re-runs onPrepareOptionsMenu so goto_current_track appears or hides for the
                    // newly adopted playlist.
                    Podcast18264.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing stored could be used, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist also starts the refresh spinner, which the EXPANDED or
                // ERROR_EXPANDING branch stops.
                Podcast18264.this.expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = (Podcast18264.this.audioService != null) && ((Podcast18264.this.audioService.getPlaylist() == null) || (Podcast18264.this.audioService.getPlaylist().isSamePlaylist(Podcast18264.this.playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Podcast18264.this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode orderMode = Podcast18264.this.getPlaybackOrder();
                Playlist playlist = Podcast18264_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast18264.this.playlist = playlist;

                    Podcast18264.this.playlist.repeatMode = repeatMode;
                    Podcast18264.this.playlist.shuffleMode = orderMode;

                    Podcast18264.this.syncPlaylistWithService(Podcast18264.this.playlist);
                    Podcast18264.this.refreshAdapter();
                    if (playing)
                    {
                        Podcast18264.this.audioService.setPlaylist(Podcast18264.this.playlist);
                        Podcast18264.this.audioService.playerType = 2;
                    }
                    Podcast18264.this.supportInvalidateOptionsMenu();
                }
                // Stopped even when getCurrentPlaylist returned null, so a failed adoption cannot
                // leave the spinner running.
                Podcast18264.this.stopRefreshSpinner();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf expects the exact name of a PlaylistStatus constant and throws
                    // IllegalArgumentException for any other text. A missing extra skips the
                    // switch entirely.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expand failure needs handling here, because expandPlaylist is
                        // the only caller that starts the spinner. Other error statuses change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            Podcast18264.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts into the list, the seek bar and the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is dropped while the service plays some other playlist or no service is
            // bound, so another list's positions and errors never reach this screen.
            if (!Podcast18264.this.isPlayingPlaylist())
                return;

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                // Redraws every row so each one's play, pause or stop look follows the new player
                // state.
                RecyclerView.Adapter adapter = Podcast18264.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
            {
                // With no seek bar, position updates are dropped. Otherwise the bar and the
                // elapsed-time text both take the position from the intent, which defaults to 0.
                if (Podcast18264.this.progressBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    Podcast18264.this.progressBar.setProgress(position);
                    if (Podcast18264.this.currentTimeView == null)
                        Podcast18264.this.currentTimeView = ((TextView)Podcast18264.this.findViewById(R.id.time_current));
                    if (Podcast18264.this.currentTimeView != null)
                        Podcast18264.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                    return;
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                // A null message is ignored. Otherwise it goes through setStatusText, which also
                // keeps it in statusText so it survives a restart through onSaveInstanceState.
                if (errorMessage != null)
                    Podcast18264.this.setStatusText(errorMessage);
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts by redrawing rows, showing toasts or restarting
     * CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Any status change redraws all rows, because a row's download or play marker
                // comes from the cache.
                RecyclerView.Adapter adapter = Podcast18264.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                // Skipped for a null or empty URI, or for a URI that is not in this playlist, so
                // other lists' downloads do not force a redraw.
                if ((uri != null) && (uri.length() > 0) && (Podcast18264.this.playlist != null) && (Podcast18264.this.playlist.indexOfUri(uri) != -1))
                {
                    RecyclerView.Adapter adapter = Podcast18264.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                // Tells the user only when a deleted file belonged to an episode in this list.
                if ((uri != null) && (uri.length() > 0) && (Podcast18264.this.playlist != null) && (Podcast18264.this.playlist.indexOfUri(uri) != -1))
                    Toast.makeText(Podcast18264.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only a load of either of the two files the activity selects and preloads in
                // cacheConnection and onStart counts. Any other file name is ignored.
                if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast18264_cache.dat"))))
                {
                    // Any running reconcile is cancelled before a new one starts, so only one
                    // task's result refreshes the list. An older task checks isCancelled before it
                    // notifies.
                    if (Podcast18264.this.cacheSyncTask != null)
                        Podcast18264.this.cacheSyncTask.cancel(true);
                    Podcast18264.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast18264.this.cacheSyncTask != null)
                        Podcast18264.this.cacheSyncTask.execute(new Void[0]);
                    RecyclerView.Adapter adapter = Podcast18264.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                // A null or empty message gives no toast.
                if ((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast18264.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Walks every playlist item on a background thread and repairs its cache entry: it drops
     * availability when the file is gone, promotes a downloaded file to available, starts queued
     * downloads and copies the player's state onto the current item. It returns a Boolean telling
     * onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            boolean result = false;
            // Read once, so onStop nulling the cache service, onDestroy nulling the audio service
            // or a newly loaded playlist does not change them under the loop.
            Playlist playlist = Podcast18264.this.playlist;
            AudioCacheService cacheService = Podcast18264.this.audioCacheService;
            AudioService audioService = Podcast18264.this.audioService;

            // Without a playlist or a bound cache service nothing is checked and the result stays
            // false.
            if ((playlist == null) || (cacheService == null))
            {
                if (playlist != null)
                {
                    AudioCacheService service = Podcast18264.this.audioCacheService;
                }
            }
            else {
                // When external storage is unavailable, fileExists below is false for every entry.
                // Every available entry is then marked unavailable and every DOWNLOADED entry goes
                // back to NONE.
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean downloadEnabled = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    // When the service plays another playlist, currentItem is the empty item.
                    // Every PLAYING or STREAMING entry in this list then drops to STOPPED,
                    // whatever isCurrentItem holds, because playlistPlaying is false.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (playlistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size; i++)
                    {
                        // Checked per item, so a cancel skips the remaining items. The loop still
                        // counts to size but does no more work.
                        if (!isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                if (cacheService.hasEntry(uri))
                                {
                                    CacheItem cacheItem = cacheService.getCacheItem(uri);
                                    // An entry flagged available whose file name is empty or whose
                                    // file is gone loses its available flag, so the row no longer
                                    // offers the cached copy.
                                    if (cacheItem.available)
                                    {
                                        boolean fileExists = (cacheEnabled) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (!fileExists)
                                        {
                                            cacheService.setAvailable(uri, false);
                                            result = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A finished download not yet flagged available becomes
                                        // available if its file is there, or is reset to NONE if
                                        // not. Either way the row changed, so result is set.
                                        boolean fileExists = (cacheEnabled) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (fileExists)
                                            cacheService.setAvailable(uri, true);
                                        else
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        result = true;
                                    }

                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued entries begin downloading only when downloads are
                                    // allowed and the item is remote and not a live stream.
                                    // Starting a download does not count as a change for the
                                    // redraw.
                                    if ((downloadEnabled) && (state == CacheItem.CacheState.QUEUED))
                                    {
                                        if ((item.isRemote()) && (!item.type.isLiveStream()))
                                            cacheService.download(item.uri, false);
                                    }
                                    else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistPlaying) || (!isCurrentItem)))
                                    {
                                        // A play marker left on any item that is not the service's
                                        // current item in this playlist is reset to STOPPED. For
                                        // example, after the service moves from item 2 to item 3,
                                        // item 2's PLAYING becomes STOPPED.
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                                // Runs even for items with no cache entry. The current item takes
                                // STREAMING or PLAYING from the service while it plays, or PAUSED
                                // while paused. Any other player state leaves the entry as it is.
                                if ((playlistPlaying) && (isCurrentItem))
                                {
                                    if (audioService.isPlaying())
                                    {
                                        result = true;
                                        CacheItem.CacheState playerState = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                        cacheService.setState(uri, playerState);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        result = true;
                                        cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run. Play markers are left
                    // alone because there is no player state to compare against.
                    int size = playlist.size();

                    for (int i = 0; i < size; i += 1) {
                        if (!isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);

                            if (item != null) {
                                String uri = item.uri;
                                if (cacheService.hasEntry(uri))
                                {
                                    CacheItem cacheItem = cacheService.getCacheItem(uri);
                                    if (cacheItem.available)
                                    {
                                        boolean fileExists = (cacheEnabled) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (!fileExists)
                                        {
                                            cacheService.setAvailable(uri, false);
                                            result = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = (cacheEnabled) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (fileExists)
                                            cacheService.setAvailable(uri, true);
                                        else
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled()  {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boolean on every path, so the unboxing here never meets
            // null.
            Boolean changed = (Boolean)result;
            // A cancelled task does not redraw, so a task replaced by a newer one cannot refresh
            // with stale results.
            if ((!isCancelled()) && (changed) && (Podcast18264.this.recyclerView != null))
            {
                RecyclerView.Adapter adapter = Podcast18264.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Listens for the ringtone service's result broadcasts. Both actions are matched, but neither
     * branch changes any state.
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
     * The command values 1 to 4 and 6 serve as context-menu group ids, and 1 to 3 double as
     * permission request codes that onRequestPermissionsResult switches on. Groups 11 to 19 appear
     * only as literals in the menu code.
     */
    private static final int CMD_SET_RINGTONE = 1;
    private static final int CMD_SET_NOTIFICATION = 2;
    private static final int CMD_SET_ALARM = 3;
    private static final int CMD_SHARE = 4;
    private static final int CMD_INFO = 6;
    private int toolbarSwatch;
    private static boolean downloadsEnabled;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it. It supplies the name in the share text when no track
     * text can be built.
     */
    int activityId = -1;
    /**
     * A command and playlist position waiting on a permission answer. -1 means nothing is waiting,
     * and every outcome path resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int flagsA = 0xDFFFFFFF;
    private int flagsB = 0xDFFFFFFF;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reassigned by both service connections and by the cache LOADED broadcast, always cancelling
     * the previous task first. onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * audioBinding is set when bindService is called, and audioBound when the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is also released.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same pairing for the cache service: audioCacheStarted marks that startService and
     * bindService were issued, and audioCacheBound marks the connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * After onServiceConnected finds the service holding the same playlist, this field refers to
     * the service's own instance, so both see one current index.
     */
    private Playlist playlist;
    private CacheSnapshot currentLoader;
    private TextView titleView;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareEnabled = false;
    private boolean showShareIcon = false;
    private MenuItem refreshMenuItem;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Set when a spin was asked for before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is found, and the flag is saved across restarts as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps the refresh item. It follows playlistExpandable,
     * because only a manager-loaded playlist can be refreshed.
     */
    private boolean needsRefreshAction;

    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * True when Playlist.isExpandable finds the playlist must come from the manager service.
     * onStop then saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot auto-play requests. autoPlayTrack comes from the launch intent's AutoPlayTrack
     * extra, and autoPlayPending is reset to false in onCreate. Whichever of refreshAdapter or
     * onServiceConnected runs with both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private String statusText;
    /**
     * Text shown by track-info dialog 2. It is filled by showTrackInfo and written to and read
     * from the saved instance state, so the dialog can be rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is currently fetching. It is saved as a parcelable, and on
     * restore its presence makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask infoTask;

    // Stream URI whose status page could not be fetched; not requested again.
    volatile String lastBadHtml;

    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Connects to AudioService. It adopts or hands over the playlist, restarts the cache reconcile
     * and attempts a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // audioBinding is left true here and only onStop clears it. onStart skips binding
            // while either flag is set.
            Podcast18264.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Podcast18264.this.audioBound = true;
            if ((Podcast18264.this.playlist != null) && (Podcast18264.this.audioService != null))
            {
                Playlist playlist = Podcast18264.this.audioService.getPlaylist();

                // If the service already holds a non-empty playlist, the activity adopts it only
                // when it is the same playlist, and leaves a different one playing untouched. A
                // service with no playlist, or an empty one, is given this activity's playlist
                // instead.
                if ((playlist != null) && (playlist.size() != 0))
                {
                    if (Podcast18264.this.playlist.isSamePlaylist(playlist))
                    {
                        Podcast18264.this.playlist = playlist;
                        Podcast18264.this.audioService.playerType = 2;
                        Podcast18264.this.audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast18264.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    Podcast18264.this.audioService.setPlaylist(Podcast18264.this.playlist);
                    Podcast18264.this.audioService.playerType = 2;
                    Podcast18264.this.audioService.setActive(true);
                }

                // Restarted now that the player state is known, so the current item's play marker
                // can be set.
                if (Podcast18264.this.cacheSyncTask != null)
                    Podcast18264.this.cacheSyncTask.cancel(true);
                Podcast18264.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast18264.this.cacheSyncTask != null)
                    Podcast18264.this.cacheSyncTask.execute(new Void[0]);


                // autoPlayTrack wins over autoPlayPending. Both are cleared after a single try,
                // so reconnecting later does not start the track again. As in refreshAdapter, it
                // plays only if the service is idle, or paused on a different playlist. When the
                // playlist is still null, refreshAdapter does the auto-play once the playlist arrives.
                boolean notThisPlaylist = !Podcast18264.this.playlist.isSamePlaylist(Podcast18264.this.audioService.getPlaylist());
                boolean canAutoPlay = (Podcast18264.this.audioService.isStopped()) || ((Podcast18264.this.audioService.isPaused()) && (notThisPlaylist));
                if (Podcast18264.this.autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        Podcast18264.this.playTrackAt(Podcast18264.this.autoPlayTrack);
                    Podcast18264.this.autoPlayTrack = -1;
                    Podcast18264.this.autoPlayPending = false;
                }
                else if (Podcast18264.this.autoPlayPending)
                {
                    if (canAutoPlay)
                        Podcast18264.this.playTrackAt(0);
                    Podcast18264.this.autoPlayPending = false;
                }
            }
            // Refreshes goto_current_track visibility even when no playlist was loaded yet.
            Podcast18264.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            Podcast18264.this.audioBound = false;
        }
    };
    /**
     * Connects to the cache service, selects its files, attaches it to the adapter and starts a
     * reconcile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast18264.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
            Podcast18264.this.audioCacheBound = true;
            // Selecting and preloading the two files leads to LOADED broadcasts, which
            // AudioCacheServiceReceiver turns into a further reconcile once the data is in.
            Podcast18264.this.audioCacheService.selectFile("audio_cache.dat");
            Podcast18264.this.audioCacheService.preload("Podcast18264_cache.dat");
            // Marks the player active only when it is playing this activity's playlist.
            if ((Podcast18264.this.audioService != null) && (Podcast18264.this.playlist != null) && (Podcast18264.this.playlist.isSamePlaylist(Podcast18264.this.audioService.getPlaylist())))
                Podcast18264.this.audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast18264.this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(Podcast18264.this.audioCacheService);
            if (Podcast18264.this.cacheSyncTask != null)
                Podcast18264.this.cacheSyncTask.cancel(true);
            Podcast18264.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast18264.this.cacheSyncTask != null)
                Podcast18264.this.cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast18264.this.audioCacheBound = false;

            // The adapter drops its cache so rows stop reading from a service that is gone.
            // audioCacheService itself is cleared only in onStop.
            Podcast18264.this.currentLoader = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast18264.this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot)null);
        }
    };
    /**
     * Each tick flips the elapsed-time view's visibility. blinkVisible starts false, so the first
     * tick hides the text, the second shows it, and so on. Nothing happens while currentTimeView
     * is null.
     */
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast18264.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Podcast18264.this.blinkVisible)
                {
                    view = Podcast18264.this.currentTimeView;
                    visibility = View.VISIBLE;
                }
                else
                {
                    view = Podcast18264.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                Podcast18264.this.blinkVisible = !Podcast18264.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the player once, then reposts itself every 1000 ms only while the service reports
     * playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast18264.this.audioService != null) {
                if (Podcast18264.this.progressBar != null) {
                    int position = Podcast18264.this.audioService.getPosition();
                    // -1 means the player has no position. The bar is still given -1 and the text
                    // reads 0:00.
                    if (position != -1) {
                        Podcast18264.this.progressBar.setProgress(position);
                        if (Podcast18264.this.currentTimeView == null)
                            Podcast18264.this.currentTimeView = ((TextView)Podcast18264.this.findViewById(R.id.time_current));
                        if (Podcast18264.this.currentTimeView != null)
                            Podcast18264.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                    } else {
                        Podcast18264.this.progressBar.setProgress(position);
                        if (Podcast18264.this.currentTimeView == null)
                            Podcast18264.this.currentTimeView = ((TextView)Podcast18264.this.findViewById(R.id.time_current));
                        if (Podcast18264.this.currentTimeView != null)
                            Podcast18264.this.currentTimeView.setText("0:00");
                    }
                    if (Podcast18264.this.audioService.isPlaying())
                        Podcast18264.this.progressBar.postDelayed(Podcast18264.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds a PLAY intent aimed at AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's key prefix, an optional title, and a
     * PendingIntent that starts a manager LOAD of the playlist file.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int index,
                                          String trackTitle)
    {
        Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                index);

        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE",
                2);

        if (playlist != null)
        {
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID",

                    playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",

                Podcast18264_PlaylistManager.getKeyPrefix());

        // A null or empty title leaves the TITLE extra out.
        if (trackTitle != null)
            if (!trackTitle.isEmpty())
            {
                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE",

                        trackTitle);
            }

        Intent loadIntent = Podcast18264_PlaylistManager.createLoadIntent(context, "Podcast18264_playlist.json");
        // RequestCodes.next() gives this PendingIntent its own request code, so it is not matched
        // to an earlier one that differs only in extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent,
                0);
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        return playIntent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code, so the
     * cache service can start playback later.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int index,
                                                String trackTitle,
                                                int requestCode)
    {
        Intent playIntent = buildPlayIntent(context,
                playlist,
                index,
                trackTitle);

        return PendingIntent.getService(context,
                requestCode,
                playIntent,
                0);
    }

    /**
     * Stores the command, then takes one of three paths. If storage permission is already granted,
     * the command runs at once. If a rationale is due, a dialog asks first. Otherwise the system
     * prompt opens with commandCode as its request code.
     */
    private void requestRingtonePermission(int commandCode, int index)
    {
        this.pendingType = commandCode;
        this.pendingIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // OK goes on to the system request with pendingType as the request
                                // code. Cancel and any other id drop the pending command.
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Podcast18264.this.pendingType = -1;
                                        Podcast18264.this.pendingIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the commandCode stored above, so
                                        // onRequestPermissionsResult can tell which command to
                                        // resume.
                                        ActivityCompat.requestPermissions(Podcast18264.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast18264.this.pendingType);
                                        return;
                                }
                                Podcast18264.this.pendingType = -1;
                                Podcast18264.this.pendingIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Podcast18264.this.pendingType = -1;
                                Podcast18264.this.pendingIndex = -1;
                            }
                        });
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult, which reads pendingIndex for
                // the position.
                ActivityCompat.requestPermissions(this, new String[] { permission }, commandCode);
            }
        }
        else
        {
            // Maps commands 1 to 3 to the RingtoneManager types. Any other code runs nothing but
            // still clears the pending fields.
            switch (commandCode)
            {
                case CMD_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CMD_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CMD_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the stored playlist file, passing maxAge through. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.action.LOAD", null, this, Podcast18264_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18264_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds the share text. Example: title "Ep 1", artist "A", album "B", no date and uri "u"
     * give listening_to with "Ep 1 (A, B) u". A date alone gives "Ep 1 (date) u", with no comma.
     * Without a title only the uri is used, and with neither the result is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackInfo = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String releaseDate = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (releaseDate != null) && (releaseDate.length() > 0);
                // Parentheses are added only when at least one of artist, album or date is
                // present, so a bare title gets no empty brackets.
                if ((hasArtist) || (hasAlbum) || (hasDate))
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasDate)
                        {
                            // The date is reformatted as an abbreviated month date in the device's
                            // locale, whatever text form DateParser accepted.
                            Date timestamp = DateParser.parse(releaseDate);
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    timestamp.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasDate)
                        {
                            Date timestamp = DateParser.parse(releaseDate);
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    timestamp.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate)
                    {
                        Date timestamp = DateParser.parse(releaseDate);
                        title = title + DateUtils.formatDateTime(this,
                                timestamp.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH
                                        | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title = title + ")";
                }

                // title is non-empty here, so the space before the URI is always added.
                if (title.length() > 0)
                    title = title + " ";

                trackInfo = title + item.uri;
            }
            else
            {
                // With no title, the URI alone is used. A null or empty URI leaves trackInfo
                // empty, and the method returns an empty string.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    trackInfo = item.uri;
            }
        }

        String result = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
        return result;
    }

    /**
     * Hands a playlist to the service while keeping the service's position. When the service holds
     * a different instance of the same playlist, the new instance takes the service's current
     * index and playback state first. A service holding another playlist is left alone. A service
     * with no playlist simply receives this one.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if ((this.audioService != null) && (playlist != null))
        {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.isLoggingEnabled();
                if (currentPlaylist != playlist)
                {
                    if (!currentPlaylist.isSamePlaylist(playlist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item there is the
                    // service's current item. Otherwise the current item is searched in the new
                    // playlist, first by item and then by URI. For example, an index of 3 whose
                    // item differs, with the current URI found at 5, gives 5.
                    if ((index == -1) || (!AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search fails isValidIndex, so the new playlist
                    // keeps its own current index.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Reached both for a different instance and for the very same object, so the state
                // is always refreshed from the service.
                playlist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState and shows it in the title view if that
     * view exists. The view is looked up again after playTrackAt or onStop clear the cached
     * reference.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (this.titleView == null)
            this.titleView = (TextView) findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(text);
    }

    /**
     * Sets the current index even with no service, then sends PLAY only when both the adapter's
     * item at index and the service exist. If the cache remembers a position of 0 or more for the
     * item, SEEK_TO resumes from there.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);

        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);

            Intent playIntent = new Intent(this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                    index);
            if (this.audioCacheService != null)
            {
                int position = this.audioCacheService.getProgress(item.uri);
                if (position >= 0)
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO",
                            position);
            }
            startService(playIntent);
            // Cleared so the next setStatusText looks the title view up again.
            this.titleView = null;
            // The same PLAY intent doubles as the bind intent when no connection exists yet.
            // onServiceConnected then finishes the hand-over.
            if (!this.audioBound)
            {
                this.audioBinding = true;
                bindService(playIntent,
                        this.playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and, for the ringtone type only, a phone radio. The first failing check shows a
     * toast. If all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position))
                    item = this.playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // The literal 1 equals RingtoneManager.TYPE_RINGTONE. Notification and
                        // alarm sounds are still allowed on devices without telephony.
                        if ((!hasCellularPhone())
                                && (type == 1))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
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
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the RingtoneManager values 1, 2 and 4 (ringtone, notification, alarm). Any other
     * value throws IllegalArgumentException, so callers must pass one of those types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return name;
    }

    /**
     * Lower-cases the literal, giving podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static ParentChecker shared by every instance of this activity.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int position, int swatch)
    {
        // -1 leaves the previous value in place.
        if (position != -1)
            this.toolbarSwatch = position;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Leaves an empty playlist with this name and settings in the manager's static slot, then asks
     * the service to fill it from the four resource arrays and save the result. The EXPANDED reply
     * replaces repeatMode OFF set here with the stored REPEAT_MODE.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast18264_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Podcast18264.this);
        pe.name = "Podcast18264/podcast_playlist_7";
        pe.source = (Playlist.PlaylistSource.MANUAL);
        pe.shuffleMode = (this.getPlaybackOrder());
        pe.repeatMode = (Playlist.RepeatMode.OFF);
        pe.detailActivityClassName = ("com.mivorio.dev430593.app473830.Podcast18264_Episode");
        Playlist expandedPlaylist = pe.build();
        // Must come before startService, because the service expands whatever playlist is in this
        // slot.
        Podcast18264_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18264_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18264_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18264_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18264_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18264_playlist.json");
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, later only swapping its playlist and cache, then restores the
     * scroll position and tries a pending auto-play. Returns at once before onCreate has set
     * recyclerView.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    this.audioCacheService,
                    R.layout.podcast_list_row_podcast18264));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }
        this.restoreListScroll();
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean playingPlaylist =
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
                // Auto-play starts only when the player is stopped, or is paused on another
                // playlist. It never interrupts this playlist's paused or playing track.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingPlaylist)))
                    this.playTrackAt(this.autoPlayTrack);
                // When autoPlayTrack was set, execution falls through to clear autoPlayPending as
                // well, so one launch request starts at most one track.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean playingPlaylist =
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingPlaylist)))
                    this.playTrackAt(0);
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Takes the order from the shown playlist, then from the service, and falls back to
     * SEQUENTIAL. order starts as null, so the inner block always runs.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            order = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null)
                order = this.playlist.shuffleMode;
            else if (this.audioService != null)
                order = this.audioService.getShuffleMode();
        }
        return order;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, so a first launch
     * starts at the top.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, for example during a fling, and is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        // The player state and current track are stored next to the scroll index.
                        // commit writes synchronously, so the values are on disk before onPause
                        // returns.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and holds the same playlist as the one shown.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no write-settings permission to grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone, so only a reported
        // PHONE_TYPE_NONE blocks setting a ringtone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu is not built yet, the request is remembered in refreshSpinning and
     * replayed by onCreateOptionsMenu. Once the action view is expanded, the flag is cleared.
     */
    private void startRefreshSpinner()
    {
        boolean pending;
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        this.refreshSpinning = pending;
    }

    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshSpinning = false;
    }

    /**
     * Places this playlist in the manager's static slot before starting the service, because the
     * SAVE intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.action.SAVE", null, this, Podcast18264_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18264_playlist.json");

        Podcast18264_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Negative positions are ignored. The playlist goes into the manager's static slot so the
     * episode screen, launched through AdLoader with CLEAR_TOP, reads this same instance at
     * TRACK_INDEX.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast18264_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast18264_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds the long-press menu with the command as group id and the playlist position as item
     * id, which onContextItemSelected relies on. The play-control entries need a bound cache
     * service: remote uncached items get download and stream entries, and other items get play,
     * pause, stop and delete entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CMD_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.audioCacheService != null) {
            if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!this.audioCacheService.isCached(item.uri))) {
                if (downloadsEnabled) {
                    String itemUri = item.uri;
                    boolean canDownload = false;
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getState(itemUri);

                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing. For example, STREAMING still allows
                        // a plain download, but the check below hides download-and-play.
                        canDownload = (
                                ((state == CacheItem.CacheState.QUEUED)
                                || (state == CacheItem.CacheState.DOWNLOADING)
                                || (state == CacheItem.CacheState.DOWNLOADED)
                                || (state == CacheItem.CacheState.PLAYING)))
                                ? false
                                : true;
                    }
                    if (canDownload) {
                        if (this.audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String itemUri = item.uri;
                boolean canCancel = false;
                if (this.audioCacheService != null) {
                    canCancel = this.audioCacheService.getState(itemUri) == CacheItem.CacheState.DOWNLOADING;
                }
                if (canCancel) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (this.audioCacheService != null) {
                    CacheItem.CacheState state = this.audioCacheService.getState(itemUri);

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = (
                            ((state == CacheItem.CacheState.STREAMING)
                            || (state == CacheItem.CacheState.DOWNLOADING)
                            || (state == CacheItem.CacheState.DOWNLOADED)
                            || (state == CacheItem.CacheState.PLAYING)))
                            ? false
                            : true;
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // Current only when the service plays this playlist and position is its current
                // index. Pause needs it to be playing, and stop needs playing or paused.
                boolean isCurrentItem = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));
                if ((isCurrentItem) && (this.audioService.isPlaying())) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if ((isCurrentItem) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentItem =
                        (
                                (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        ) && (this.playlist.isCurrent(position));
                // Local or cached items read the playlist's stored state instead of asking the
                // service. Play is offered unless this item is current and Playing.
                AudioService.PlaybackState state = this.playlist.state;
                if ((!isCurrentItem) || (state != AudioService.PlaybackState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentItem) {
                    if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if ((item != null) && (this.audioCacheService.isCached(item.uri))) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (this.shareEnabled) {
            menu.add(CMD_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Binds the player with a START intent and starts and binds the cache service, each only once
     * per start. It then registers the four local receivers, each only if not yet registered.
     * broadcastManager comes from onCreate.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // When neither flag is set, the bind is issued. The connection later runs
        // onServiceConnected.
        if ((!this.audioBound) && (!this.audioBinding))
        {
            this.audioBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(playIntent,
                    this.playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if ((!this.audioCacheBound) && (!this.audioCacheStarted))
        {
            this.audioCacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            // BIND_ADJUST_WITH_ACTIVITY ties the cache service's process priority to this
            // activity's visibility.
            bindService(cacheIntent,
                    this.cacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else
        {
            // Already bound: reselecting the files brings fresh LOADED broadcasts, so the list is
            // reconciled again.
            if ((this.audioCacheBound) && (this.audioCacheService != null))
            {
                this.audioCacheService.selectFile("audio_cache.dat");
                this.audioCacheService.preload("Podcast18264_cache.dat");
            }
        }
        if (this.audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null)
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
        }
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * reconcile, unbinds both services, unregisters all four receivers and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if ((this.playlistExpandable) && (!Podcast18264_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if ((this.audioBound) || (this.audioBinding))
        {
            unbindService(this.playerConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        // The adapter drops the cache before the service reference is cleared below, so no row
        // reads from an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot)null);
        // Runs before audioCacheService is set to null, so it is given the live reference, or null
        // if the connection never arrived.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if ((this.audioCacheBound) || (this.audioCacheStarted))
        {
            unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.progressBar = null;

        stopRefreshSpinner();
    }

    /**
     * Sets up the list and restores saved state, then obtains a playlist. If the manager is idle,
     * it either loads from file or builds the list at once from resource arrays. If the manager is
     * busy, PlaylistManagerReceiver delivers the result after onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18264_activity_title);
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The field starts at -1, so this always resolves the id for a new instance.
        if (this.activityId == -1)
            this.activityId = ActivityIdResolver.resolve(this);

        boolean hasStoredTrackInfo = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");


            this.pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

            hasStoredTrackInfo = this.pendingTrackInfoItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // Restores the title text that was shown before the restart.
            if (this.statusText != null)
            {
                setStatusText(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto-play is read only on a fresh launch. After a restore it stays -1, so recreating
            // the activity does not start playback again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast18264_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18264_track_types, R.array.Podcast18264_track_files);
            if (this.playlistExpandable)
            {
                this.needsRefreshAction = true;
                // A max age of 0 is requested when an info dialog was open or fetching; otherwise
                // 86400000 is passed.
                long maxAge = (showingTrackInfo) || (hasStoredTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist comes straight from the four resource arrays, so the
                // adapter is filled at once with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast18264/podcast_playlist_7";
                expander = expander.addTracks(this, R.array.Podcast18264_track_files, R.array.Podcast18264_track_titles, R.array.Podcast18264_track_descriptions, R.array.Podcast18264_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18264_Episode";
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }
        else
        {
            // During a load started by an earlier instance, a restored instance keeps its saved
            // flags, and only a fresh one recomputes them.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18264_track_types, R.array.Podcast18264_track_files);
                this.needsRefreshAction = this.playlistExpandable;
            }
            if (Podcast18264_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * False for null and for the one URI whose status fetch last failed, so that stream is not
     * requested again.
     */
    private boolean isNewStatusText(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields. Dialog 3 is a cancelable spinner while
     * info loads. Both are managed dialogs, and onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        Podcast18264.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast18264.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);

                ProgressDialog pd = (ProgressDialog)dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task runs. removeDialog(3) discards the
                        // dialog, so the next showDialog(3) recreates it and onPrepareDialog
                        // starts a fresh fetch.
                        if (Podcast18264.this.infoTask != null) {
                            Podcast18264.this.infoTask.cancel(true);
                            Podcast18264.this.infoTask = null;
                            Podcast18264.this.pendingTrackInfoItem = null;
                            Podcast18264.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to be visible and its view was
            // inflated.
            if ((!this.showingTrackInfo) || (this.trackInfoView == null))
                return;

            String trackTitle = null;

            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0))
                    trackTitle = getString(R.string.track_has_no_title);
                else
                    trackTitle = this.trackInfoTitle;
                titleView.setText(trackTitle);
            }
            View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView contentView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

            // Each of the five sections (artist, album, year, shoutcast, description) is shown
            // with its text when the field is non-empty, and hidden with GONE otherwise, so no
            // empty headings remain.
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (contentView != null)
                {
                    contentView.setText(this.trackInfoArtist);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (contentView != null)
                {
                    contentView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            contentView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (contentView != null)
                {
                    contentView.setText(this.trackInfoAlbum);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (contentView != null)
                {
                    contentView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            contentView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (contentView != null)
                {
                    contentView.setText(this.trackInfoYear);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (contentView != null)
                {
                    contentView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            contentView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (contentView != null)
                {
                    contentView.setText(this.trackInfoShoutcast);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (contentView != null)
                {
                    contentView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            contentView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (contentView != null)
                {
                    contentView.setText(this.trackInfoDescription);
                    contentView.setVisibility(View.VISIBLE);

                    final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null)
                    {
                        // Posted so the scroll runs after layout, when the description's height is
                        // known. It restores the offset saved in onSaveInstanceState.
                        sv.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                sv.scrollTo(0, Podcast18264.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                // Returns early, so the hide steps below run only when the description is empty.
                return;
            }

            if (headerView != null)
                headerView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (contentView != null)
                contentView.setVisibility(View.GONE);
        }
        else if (id == 3)
        {
            // Starts the info fetch for the pending item. Live streams fetch a status page, assets
            // are read from the APK, and everything else goes to RemoteInfoTask. Every path ends
            // in showTrackInfo or in removing the dialog with an error toast.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewStatusText(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        TrackInfoListener statusCallback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo result)
                            {
                                // Remember a stream whose status page failed so it is not fetched again.
                                if ((result == null) || (result == ShoutcastInfo.empty()))
                                    Podcast18264.this.lastBadHtml = item.uri;
                                Podcast18264.this.showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask downloader = new StreamInfoTask(statusCallback);
                        this.infoTask = downloader;
                        downloader.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream whose last fetch failed is not fetched again. The dialog opens with
                    // only the item's own fields.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoListener infoCallback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(ShoutcastInfo result)
                    {
                        Podcast18264.this.showTrackInfo(item, result);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(infoCallback);
                    this.infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        String path;
                        // The asset path is joined to the playlist folder when there is one. For
                        // example, folder "a" and uri "b.mp3" give "a/b.mp3", while a null or
                        // empty folder uses the uri alone.
                        if ((folder != null) && (!"".equals(folder))) {
                            path = folder + "/" + uri;
                        } else {
                            path = uri;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        // The dialog removal and toast are posted to the UI handler rather than
                        // done inside onPrepareDialog itself.
                        if (this.uiHandler != null)
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    Podcast18264.this.removeDialog(3);
                                    Toast.makeText(Podcast18264.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
                                }});
                        return;
                    }
                }
                RemoteInfoTask loader = new RemoteInfoTask(infoCallback);
                this.infoTask = loader;
                loader.execute(new String[] { item.uri });
                return;
            }
            // No pending item, for example after a restore without one, closes the spinner with an
            // error toast.
            if (this.uiHandler != null)
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        Podcast18264.this.removeDialog(3);
                        Toast.makeText(Podcast18264.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
                    }
                });
        }
    }


    /**
     * Clears the fetch state at once, then on the UI thread closes spinner dialog 3 and fills the
     * fields for dialog 2. With status info, the song title goes under the item title after a
     * blank line and five status lines are built. Artist, album and year are blanked, so those
     * sections hide.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null)
            this.uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Podcast18264.this.removeDialog(3);
                    String shoutcastInfo = "";
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");
                        Podcast18264.this.trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;

                        // A non-zero status reads as online, and 0 reads as offline.
                        shoutcastInfo = Podcast18264.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + Podcast18264.this.getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + lineSep
                                + Podcast18264.this.getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners))
                                + lineSep
                                + Podcast18264.this.getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners))
                                + lineSep
                                + Podcast18264.this.getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        Podcast18264.this.trackInfoTitle = item.title;
                    }
                    Podcast18264.this.trackInfoShoutcast = shoutcastInfo;
                    Podcast18264.this.trackInfoArtist = "";
                    Podcast18264.this.trackInfoAlbum = "";
                    Podcast18264.this.trackInfoYear = "";
                    Podcast18264.this.trackInfoDescription = item.description;
                    Podcast18264.this.trackInfoScrollY = 0;
                    Podcast18264.this.showingTrackInfo = true;
                    Podcast18264.this.showDialog(2);
                    Podcast18264.this.isNewStatusText(item.uri);
                }
            });
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference, which onServiceDisconnected leaves
     * in place.
     */
    @Override
    public void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position, track and player state each time the screen leaves the
        // foreground. onCreate and refreshAdapter restore the scroll position through
        // restoreListScroll.
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only a manager-backed playlist reacts. An EXPANDED status expands again and a SAVED status
     * reloads with a max age of 86400000. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast18264_PlaylistManager.readStatus(this);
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog only while it shows. Otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service. Previous and
     * next go to the service only while it plays this playlist, and otherwise just move the local
     * current index and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            switch (id)
            {
                case R.id.play:
                    if (this.audioService != null) {
                        // The service is given this playlist before PLAY, so the button always
                        // plays this list from its current index, or from 0 when there is no
                        // playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;

                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);


                        startService(playIntent);

                        Podcast18264.getEventName();
                        Podcast18264.this.getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Podcast", "Play", "Podcast18264");
                    }


                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:

                    if (isPlayingPlaylist())
                    {
                        Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (this.playlist != null)
                    {

                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.next:

                    if (isPlayingPlaylist())
                    {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (this.playlist != null)
                    {

                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Flips between SEQUENTIAL and SHUFFLE and writes the result to this.playlist,
                    // which getPlaybackOrder then reads back. With no playlist, the toast still
                    // reports the flipped mode.
                    Playlist.ShuffleMode orderMode = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    String toastMessage = getString(
                            orderMode == Playlist.ShuffleMode.SHUFFLE
                                    ? R.string.audio_shuffle_is_on
                                    : R.string.audio_shuffle_is_off);
                    if (this.playlist != null)
                        this.playlist.shuffleMode = orderMode;
                    Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                    // counts as OFF, so the first tap reports repeating the current song.
                    Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
    }

    /**
     * Opens the system write-settings screen with request code 50. onActivityResult picks up the
     * stored command and continues to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int commandCode, int index)
    {
        this.pendingType = commandCode;
        this.pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast18264.this.pendingType = -1;
                                Podcast18264.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                Podcast18264.this.startActivityForResult(writeSettingsIntent, 50);
                                return;
                        }
                        Podcast18264.this.pendingType = -1;
                        Podcast18264.this.pendingIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Podcast18264.this.pendingType = -1;
                        Podcast18264.this.pendingIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
            item.setVisible((this.playlist != null) && (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.getCurrentIndex() != -1));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu. It keeps the refresh item only for expandable playlists and replays
     * a deferred spinner request on that item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.showShareIcon)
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
        if (this.needsRefreshAction)
        {
            // Kept so startRefreshSpinner and stopRefreshSpinner can expand or collapse its action
            // view later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Applies the mode to the service and the playlist, and stores it under REPEAT_MODE in the
     * shared preferences file that PlaylistManagerReceiver reads on every load. One toast is
     * reused, so rapid taps replace its text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playlistToast)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((playlistToast != null) && (playlistToast.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(playlistToast);
                this.toast.show();
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone commands stored by requestRingtonePermission. Only the
     * first grant result is checked, and an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CMD_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CMD_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CMD_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super, so a stale command is
        // never replayed.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code from requestWriteSettingsPermission. If the user granted the setting, the
        // stored command goes on to the storage permission; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingType != -1) && (this.pendingIndex != -1))
                    requestRingtonePermission(this.pendingType, pendingIndex);
            }
            else
            {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An item id of -1 goes straight to super. Otherwise the item id is the playlist position set
     * by onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();

            // Opens spinner dialog 3 for the chosen item. onPrepareDialog then starts the fetch
            // that ends in dialog 2.
            if (groupId == CMD_INFO)
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            else
            {
                switch (groupId)
                {
                    case CMD_SET_RINGTONE:
                        // Each ringtone command needs its allow flag. It then needs write-settings
                        // access first and storage access second, and
                        // requestWriteSettingsPermission comes back through onActivityResult.
                        if (this.ringtoneAllowed)
                        {
                            if (canWriteSettings())
                                requestRingtonePermission(CMD_SET_RINGTONE, itemId);
                            else
                                requestWriteSettingsPermission(CMD_SET_RINGTONE, itemId);
                        }
                        break;
                    case CMD_SET_NOTIFICATION:
                        if (this.notificationAllowed)
                        {
                            if (canWriteSettings())
                                requestRingtonePermission(CMD_SET_NOTIFICATION, itemId);
                            else
                                requestWriteSettingsPermission(CMD_SET_NOTIFICATION, itemId);
                        }
                        break;
                    case CMD_SET_ALARM:
                        if (this.alarmAllowed)
                        {
                            if (canWriteSettings())
                                requestRingtonePermission(CMD_SET_ALARM, itemId);
                            else
                                requestWriteSettingsPermission(CMD_SET_ALARM, itemId);
                        }
                        break;
                    case CMD_SHARE:
                        if (this.shareEnabled)
                        {
                            Intent intent = null;
                            AudioItem sharedItem;
                            if (this.playlist != null)
                            {
                                sharedItem = this.playlist.getItem(itemId);
                                if (sharedItem != null)
                                {
                                    // An item yielding no text falls back to the listening_to
                                    // string built with the activity's name.
                                    String trackTitle = buildTrackTitle(sharedItem);
                                    if (trackTitle.length() == 0)
                                        trackTitle = getString(R.string.listening_to, ActivityIdResolver.getName(this, this.activityId));
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", trackTitle);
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
                                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                    // Download and play. A PLAY PendingIntent for this position, with a fresh
                    // request code, goes to the cache service along with the download request.
                    // Without a bound service, the same request is sent as a DOWNLOAD intent
                    // carrying AUTOPLAY extras.
                    case 11:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);

                            if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
                            {
                                int requestCode = RequestCodes.next();
                                PendingIntent intent = buildPlayPendingIntent(this,
                                        this.playlist, itemId,
                                        audioItem.title,
                                        requestCode);

                                if (intent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(audioItem.uri,
                                                false,
                                                true,
                                                intent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", intent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast18264");
                                } else {
                                    Toast toast = Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
                            {
                                // Without a bound cache service, the download is requested by
                                // intent with AUTOPLAY false. Only remote items that are not live
                                // streams qualify.
                                if (this.audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    this.audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    case 13:
                        if ((this.playlist != null) && (this.audioCacheService != null))
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                                this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    // Stream and Play both go through playTrackAt, which resumes from any cached
                    // position.
                    case 14:
                    case 15:
                        playTrackAt(itemId);

                        getEventName();
                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Podcast", "Play", "Podcast18264");
                        break;
                    case 16:
                        if ((this.audioService != null) && (this.playlist != null))
                        {
                            // Pause and stop act only when this position is the service's current
                            // item in this playlist. Otherwise the selection is consumed with no
                            // effect.
                            boolean isCurrentTrack = ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)));
                            if (isCurrentTrack)
                            {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case 17:
                        if ((this.audioService != null) && (this.playlist != null))
                        {
                            boolean isCurrentTrack = ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)));
                            if (isCurrentTrack)
                            {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    case 18:
                        if ((this.audioService != null) && (this.playlist != null))
                        {
                            boolean needRefresh = false;
                            boolean isCurrentTrack = ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)));
                            // Rewind seeks the playing item to 0 and also resets its saved
                            // position. For any other item only the saved position in the cache is
                            // reset, which needs the cache service.
                            if (isCurrentTrack)
                            {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null)
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                            else if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                            if (needRefresh)
                            {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Deletion goes straight to the bound service, or by DELETE intent
                                // when it is not bound. The DELETED broadcast then shows a toast
                                // for items of this list.
                                if (this.audioCacheService == null)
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
                                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Each handled item sets consumed, and unhandled ids go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:

                if (this.audioService != null) {


                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.share:

                String title = "";
                Object playingItem = null;

                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder, followed by the current item's URI. Otherwise the text is built
                // from the playlist's current item, and if that is empty it falls back to the
                // activity name.
                if ((this.audioService != null) && (this.audioService.hasCurrentTrack())) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + ((AudioItem) playingItem).uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    title =  buildTrackTitle(currentItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityIdResolver.getName(this, this.activityId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.preferences:

                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                consumed = true;
                break;
            case R.id.goto_current_track:

                if ((this.playlist != null) && (this.audioService != null))
                {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int index = this.playlist.getCurrentIndex();

                    // Opens the episode screen only when the service plays this playlist and has a
                    // current index. Otherwise a toast explains, and the item still counts as
                    // consumed.
                    if ((isSamePlaylist) && (index != -1))
                    {
                        Intent goToCurrentIntent = new Intent(this, Podcast18264_Episode.class);

                        goToCurrentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goToCurrentIntent.putExtra("TRACK_INDEX", index);
                        Podcast18264_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(goToCurrentIntent);
                        consumed = true;
                    }
                }


                if (!consumed)
                {
                    Toast toast = Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListScroll in
                // refreshAdapter can return to it once the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast18264");

                consumed = true;
                break;
            default:
                break;
        }
        return (consumed) || (super.onOptionsItemSelected(item));
    }
}
