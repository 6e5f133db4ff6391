package com.mivorio.dev430593.app473830;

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

/**
 * The activity itself is handed to PlaylistAdapter three times in updateList, as item click,
 * context menu and adapter listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu; it also serves as the click listener for the player buttons handled in
 * onClick.
 */
public class Podcast27502 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    /**
     * Source ID of this activity, or -1 until it is resolved
     */
    int appSourceId = -1;

    /**
     * The request type (1 = ringtone, 2 = notification, 3 = alarm) of a pending "set ringtone"
     * that waits for a permission, or -1
     */
    private int pendingRingtoneType = -1;

    /**
     * The index of the track of a pending "set ringtone" that waits for a permission, or -1
     */
    private int pendingTrackPosition = -1;

    /**
     * Toolbar color
     */
    private int toolbarColor;

    // playlist
    private Playlist playlist;

    /**
     * Cache data; cleared when the cache service disconnects
     */
    private CacheSnapshot cacheListing;

    /**
     * Checks the cache entries of the playlist items against the cached files and the
     * player state in a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Runs on a worker thread and returns true if any cache entry was changed, so
         * onPostExecute knows whether to redraw the list. With the player bound it fixes file
         * availability, starts queued downloads and copies the player state onto the playing item;
         * without the player it only fixes file availability. Example: an entry marked available
         * whose file was deleted becomes unavailable and the result is true.
         */
        @Override protected final Boolean doInBackground(Void[] params) {
            // Read once, so onStop nulling the cache service, onDestroy nulling the audio service
            // or a newly loaded playlist does not change them under the loop.
            final Playlist playlist = Podcast27502.this.playlist;
            final AudioCacheService audioCache = Podcast27502.this.audioCache;
            final AudioService audioService = Podcast27502.this.audioService;
            boolean dataChanged = false;
            if ((playlist != null) && (audioCache != null)) {
                // Read once per pass; when storage is not mounted every fileExists test below is
                // false, so every entry marked available is turned unavailable and every
                // DOWNLOADED entry is reset to NONE.
                final boolean mounted = StorageUtils.isExternalStorageAvailable();
                // Queued downloads further down are started only when this is true; otherwise they
                // stay QUEUED until a later pass.
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // True only when the player service holds this same playlist; when it holds
                    // another list, no item of this list counts as playing.
                    final boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is active an empty item takes the place of the playing
                    // track, so the playing test below compares against it instead of against a
                    // track of a different list.
                    final AudioItem playingTrack = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    final int numitems = playlist.size();
                    for (int i = 0; i < numitems; i++) {
                        // cancel(true) from a newer task or from onStop ends the loop between
                        // items; entries already changed in this pass keep their new values.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(playingTrack);
                            // Only items with a cache entry are checked against files and download
                            // state; the playing-state update further down runs for the playing
                            // item whether or not it has an entry.
                            if (audioCache.hasEntry(uri)) {
                                CacheItem ci = audioCache.getCacheItem(uri);

                                // An entry marked available must still have a non-empty file name
                                // that resolves to an existing file; otherwise it is shown as not
                                // downloaded.
                                if (ci.available) {
                                    boolean fileExists = mounted && (audioCache != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(audioCache.getFilePath(ci.fileName)).exists();
                                    if (!fileExists) {
                                        // the file for this cache item no longer exists, so show it as not downloaded
                                        audioCache.setAvailable(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = mounted && (audioCache != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(audioCache.getFilePath(ci.fileName)).exists();
                                    if (fileExists) {
                                        // mark it as downloaded
                                        audioCache.setAvailable(uri, true);
                                    } else {
                                        // mark it as "no file"
                                        audioCache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // The state used for the download and playing checks is taken from
                                // the cache item read at the top of this iteration.
                                CacheItem.CacheState ciState = ci.state;
                                // Queued downloads are started here only for remote items that are
                                // not live streams; local files and streams stay queued.
                                if (downloadAllowed && (ciState == CacheItem.CacheState.QUEUED)) {
                                    // start the queued download
                                    if (item.isRemote()  &&  !item.type.isLiveStream()) {
                                        audioCache.download(item.uri, false);
                                    }
                                } else if ((ciState == CacheItem.CacheState.PLAYING) || (ciState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the playing track
                                    // of the active playlist is reset to STOPPED, for example
                                    // after the service moved on to the next track.
                                    if (!isActive  ||  !playing) {
                                        audioCache.setState(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The playing item's entry mirrors the player: playing becomes
                            // STREAMING or PLAYING depending on isStreaming, paused becomes
                            // PAUSED.
                            if (isActive  && playing) { // this is the item currently being played in this playlist
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused (for example stopped or
                                    // preparing): the entry keeps its current state and no change
                                    // is recorded for this item.
                                    continue;
                                }
                                audioCache.setState(uri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no downloads are started
                    // and no playing state is touched.
                    final int numitems = playlist.size();
                    for (int i = 0; i < numitems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCache.hasEntry(uri)) {
                                CacheItem ci = audioCache.getCacheItem(uri);
                                if (ci.available) {
                                    final boolean fileExists = mounted && (audioCache != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(audioCache.getFilePath(ci.fileName)).exists();
                                    if (!fileExists) {
                                        // the file for this cache item no longer exists, so show it as not downloaded
                                        audioCache.setAvailable(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = mounted && (audioCache != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(audioCache.getFilePath(ci.fileName)).exists();
                                    if (fileExists) {
                                        // mark it as downloaded
                                        audioCache.setAvailable(uri, true);
                                    } else {
                                        // mark it as "no file"
                                        audioCache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCache;
            }
            // False when nothing changed or when the playlist or cache service was missing, which
            // spares a full adapter refresh.
            return dataChanged;
        }

        /**
         * A cancelled pass reports nothing: onPostExecute does not run, so the list is not
         * refreshed for a task that was replaced or stopped.
         */
        @Override protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the whole adapter is refreshed because the pass may have changed
         * any row. It checks isCancelled again and that the RecyclerView exists.
         */
        @Override protected final void onPostExecute(Boolean result) {
            if ((!isCancelled()) && result  &&  recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Holds only the latest task. Starting a new one cancels the earlier one first, and onStop
     * cancels the most recent pass.
     */
    private CacheSyncTask cacheTask;

    // local binding to audio service
    private AudioService audioService;

    // audio item whose info is being retrieved
    AudioItem pendingItem;

    // asynchronous task for getting track metadata (or null if none)
    MetadataTask metadataTask;

    // HTML last retrieved for a live stream
    volatile String lastErrorHtml;

    // index of the track to play automatically, or -1 if none
    private int autoPlayTrack = -1;

    /**
     * Replaced in onStart with the default play mode read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // handle of a Toast that we use to display messages (to avoid stacking
    // up multiple transient messages)
    private Toast toast = null;

    private int flagForeground = -536870913;
    private int flagBackground = -536870913;

    // receiver for notifications from AudioService
    private AudioServiceReceiver audioReceiver;

    // receiver for notifications from AudioCacheService
    private AudioCacheServiceReceiver cacheReceiver;

    // receiver for set ringtone notifications
    private SetRingtoneReceiver ringtoneReceiver;

    // receiver for playlist manager notifications
    private PlaylistManagerReceiver playlistReceiver;

    // Local Broadcast Manager for receiving same-app broadcasts
    private LocalBroadcastManager broadcastManager;

    // true if ordered to bind to service
    private boolean playerBindRequested = false;

    // true if successfully bound to service
    private boolean playerBound = false;

    // our connection to the player service when it is bound
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's reference and joins it with this activity's
        // playlist. If the service already holds the same playlist, the activity switches to the
        // service's instance so both share one current index and state. If the service has no
        // playlist or an empty one, this one is handed over. If it holds a different non-empty
        // list, that list is left in place. After that the cache check restarts and any auto-play
        // request is served.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // remember the audio service for later access
            ServiceBinder binder = (ServiceBinder)service;
            // The reference can yield null; everything below that needs the service is guarded by
            // the null check that follows.
            audioService = (AudioService)binder.serviceReference.get();
            playerBound = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null  &&  activePlaylist.size() != 0) {
                        // Adopting the service's instance means later changes made through the
                        // service, such as its current index, show up directly in this activity's
                        // list and adapter.
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            // the service already plays this playlist, so show its instance
                            playlist = activePlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter)adapter).setPlaylist(activePlaylist);
                            }
                        }
                    } else {
                        // there is no current playlist or items, so set it to this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // Only one cache pass runs at a time; the earlier pass is cancelled before a
                    // new one reads the updated service and playlist.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    // Reads as stopped, or else paused on another playlist. Example: autoPlayTrack
                    // is 3 and the service is paused on this same list, so nothing is started and
                    // the paused track is kept; if the service is stopped, track 3 starts.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        // Cleared whether or not the track started, so a later reconnect does not
                        // start it again.
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the audioService field keeps its reference until
        // onDestroy, and onStart binds again only if playerBindRequested is also false.
        @Override public final void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    /**
     * True if ordered to bind to service; must start service BEFORE binding.
     */
    private boolean cacheStarted;

    /**
     * True if successfully bound to service
     */
    private boolean cacheBound;

    // local binding to audio cache service
    private AudioCacheService audioCache;

    // our connection to the downloader service when it is bound
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Keeps the bound cache service, selects and preloads the two cache files, hands the cache
        // to the adapter so rows can show download states, and starts a fresh cache check.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // remember the audio cache service for later access
            ServiceBinder binder = (ServiceBinder)service;
            audioCache = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The two file names here are the same ones the LOADED branch of
            // AudioCacheServiceReceiver accepts, so finishing a load of either file starts another
            // cache check.
            audioCache.selectFile("audio_cache.dat");
            audioCache.preload("Podcast27502_cache.dat");

            // If the player was bound first and already holds this playlist, it is marked active
            // again now that the cache is present.
            if (audioService != null) {
                if (playlist != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isActive) {
                        audioService.setActive(true);
                    }
                }
            }
            // tell adapter to update its content
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter may not exist yet if the playlist has not arrived; updateList passes
            // audioCache to it when it creates or updates the adapter.
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setCache(audioCache);
            }
            // The previous pass ran without this cache service and has nothing to check, so it is
            // cancelled before a new one starts.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // The adapter stops showing cache states right away; audioCache itself is set to null only
        // in onStop.
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListing = null;
            // tell adapter to update its content
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setCache((CacheSnapshot)null);
            }
        }
    };

    // Timer that makes the current time display blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so ticks alternate: with the flag
        // false the first tick hides the time, the next shows it.
        @Override public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeViewVisible ? View.VISIBLE : View.INVISIBLE);
                timeViewVisible = !timeViewVisible;
            }
        }
    });

    // time display widget
    private SeekBar seekBar;
    /**
     * Looked up lazily from R.id.time_current the first time a position is shown.
     */
    private TextView timeView;

    // blink state of time display
    private boolean timeViewVisible = false;

    // true if the refresh action is to be shown in the options menu
    private boolean refreshVisible;

    /**
     * Content view for track info dialog
     */
    private View trackInfoView;

    /**
     * Scroll position of track info dialog content view
     */
    int trackInfoScrollY;

    /**
     * True if track info is displayed
     */
    boolean showingTrackInfo;

    /**
     * Title to display in track info dialog
     */
    String trackInfoTitle;

    /**
     * Album to display in track info dialog
     */
    String trackInfoAlbum;

    /**
     * Artist to display in track info dialog
     */
    String trackInfoArtist;

    /**
     * Year to display in track info dialog
     */
    String trackInfoYear;

    /**
     * Shoutcast info to display in track info dialog formatted for display
     */
    String trackInfoShoutcast;

    /**
     * Track description to display in track info dialog (if any)
     */
    String trackInfoDescription;

    // if true then try to auto-play the first track once the playlist is shown
    private boolean pendingAutoPlay;

    /**
     * True while the activity instance is retained over a configuration change
     */
    private boolean retainingInstance;

    /**
     * Receiver for audio service notifications on local broadcast service for this app
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every message is dropped unless the service holds this activity's playlist, so
         * broadcasts about another list never touch this screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // not displaying the playing playlist, so no messages needed
                return;
            }
            // The state and player type extras are read but not used; the whole list is redrawn so
            // the play state of every row is up to date.
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                // update UI to show new state of playing or not playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates change nothing when there is no seek bar; the time text uses
                // the same value as the seek bar progress.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeView == null) {
                        timeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeView != null) {
                        timeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do for this player
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for this player
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // A service error replaces the status text in the title view and is saved with the
                // instance state.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service notifications on local broadcast service for this app
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache service broadcasts: status changes redraw the list; download results
         * redraw it only when the URI belongs to this playlist; deletions of this playlist's items
         * show a toast; a reloaded cache file restarts the cache check; non-empty errors are shown
         * as toasts.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // update UI to show new file state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                       "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // Empty or missing URIs are ignored; indexOfUri returning -1 means the file
                // belongs to another playlist.
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                // Only deletions of items in this playlist produce the toast.
                final String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                        // an item in our playlist has been deleted
                        Toast.makeText(Podcast27502.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only loads of the two cache files selected in the cache connection lead to a new
                // cache check.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast27502_cache.dat"))) {
                    // the cache file was reloaded, so check the cache entries against the files again
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    // update UI to show new state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    if (errorMessage.length() > 0) {
                        Toast.makeText(Podcast27502.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the playing track as the
     * current track where the service plays this list.
     *
     * @param newPlaylist New playlist
     */
    private void setPlaylistRepeatSource(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. If the service has no playlist,
        // the new list is handed over as it is. If it holds the new list itself, only the player
        // state is copied. If it holds the same list under another instance, the playing track's
        // index is carried over first. If it holds a different list, the method returns without
        // touching the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.isLoggingEnabled();
                // If the service already holds the new list, it is set without moving its current
                // index. Otherwise the new list is handed over only if it is the same list the
                // service plays.
                if (activePlaylist != newPlaylist) {
                    // the service plays neither the displayed list nor the new one, so leave it alone
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is trusted only when it still points at
                    // the track the service is playing.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // the current index doesn't point at the playing track, so look for that track in the new list
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // First looks for the playing item itself; if it is not found, for
                            // example because the new list was reloaded with new item objects, the
                            // URI is looked up instead.
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // keep this index as current playing track
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, which
                // onCreateItemContextMenu later reads to decide which actions to offer.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist, already held this list, or held the same
            // list under another instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handler to post work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service's position on the seek bar and in the time view, then posts itself again
     * 1000 ms later while the service is playing; when playback stops or there is no seek bar, the
     * repeating stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                // show the playback position
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // -1 means the service has no position: the seek bar is set to -1 and the time
                    // text shows "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (timeView == null) {
                            timeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeView != null) {
                            timeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        // no progress!
                        seekBar.setProgress(seekPosition);
                        if (timeView == null) {
                            timeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeView != null) {
                            timeView.setText("0:00");
                        }
                    }
                    // update again in a second while playing
                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so the update runs on the UI thread; it is
                        // posted only while playing, so a paused track leaves one final position
                        // on screen.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True if the refresh progress is to be started once the refresh menu item is available
     */
    private boolean refreshSpinning;

    /**
     * Menu item that refreshes the playlist
     */
    private MenuItem refreshItem;

    /**
     * Playlist can be reloaded
     */
    private boolean playlistExpandable;

    /**
     * Saved in onSaveInstanceState and shown again through setStatusText in onCreate.
     */
    private String statusText;
    /**
     * Looked up lazily; set to null after playTrack and in onStop so the next status update looks
     * the view up again.
     */
    private TextView titleView;

    /**
     * Created in onCreate before any playlist arrives; most handlers call getAdapter on it without
     * a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreScrollPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * These flags control the menus: the next three enable context menu groups 1 to 3,
     * shareEnabled group 4, downloadEnabled the download entries, and shareIconEnabled the share
     * item in the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareIconEnabled = false;
    private static boolean downloadEnabled = false;

    // rotation of the display when created
    private int displayRotation = -1;

    /**
     * Constructs pending intent to start audio service playing this item.
     *
     * @param ctx Context calling this method
     * @param prevPlaylist Playlist to play, or null
     * @param newIndex The track to play
     * @param title Title of the track
     * @param notificationId Request code of the pending intent
     * @return Return pending intent created
     */
    static PendingIntent getPlayPendingIntent(Context ctx, Playlist prevPlaylist, int newIndex, String title, final int notificationId) {
        // With flags 0 a PendingIntent that matches an existing one on request code and intent
        // identity (extras are not compared) reuses the old extras, so callers pass a fresh
        // request code to keep each track's play request separate.
        Intent svcIntent = buildPlayIntent(ctx, prevPlaylist, newIndex, title);
        return PendingIntent.getService(ctx, notificationId, svcIntent, 0);
    }

    /**
     * Packs everything the player needs into the intent: track index, player type, playlist id if
     * there is one, the playlist manager prefix, an optional title and a nested pending intent
     * that loads the saved playlist file.
     */
    private static Intent buildPlayIntent(Context ctx, Playlist prevPlaylist, int newIndex, String title) {
        Intent svcIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, ctx, AudioService.class);
        svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", newIndex);
        svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        // Without a playlist the intent carries no playlist id and the service has to rely on the
        // other extras.
        if (prevPlaylist != null) {
            svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", prevPlaylist.id);
        }
        svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast27502_PlaylistManager.getPrefix());
        // Null and empty titles are both left out.
        if ((title != null) && !title.isEmpty()) {
            svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        // pending intent with which the service can load the saved playlist
        Intent loadIntent = Podcast27502_PlaylistManager.createLoadIntent(ctx, "Podcast27502_playlist.json");
        // The nested pending intent gets its own request code from RequestCodes.next() for the
        // same reason as in getPlayPendingIntent.
        svcIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0));
        return svcIntent;
    }

    /**
     * Constructs text to insert into "listening to..." text for sharing a track.
     *
     * @param selectedTrack Track to describe by its title, album, artist, year and URI,
     *                      or by its URI alone if it has no title
     * @return "Listening to" text for the track
     */
    private String describeTrack(AudioItem selectedTrack) {
        // Builds the title, then optional parts in parentheses, then the URI. Album "S1" with
        // artist "Ann" and no year gives "Ep 1 (S1, Ann) " followed by the URI. Without a title,
        // only the URI is used. With neither, the result is empty.
        String trackDescription = "";

        // A null track gives an empty description, and the method then returns an empty string.
        if (selectedTrack != null) {
            String trackTitle = selectedTrack.title;
            if ((trackTitle != null)  &&  (trackTitle.length() > 0)) {
                trackDescription = trackTitle;

                // if track has album, artist or year then append them in parentheses
                String album = selectedTrack.album;
                String theArtist = selectedTrack.artist;
                String year = selectedTrack.year;
                boolean hasAlbum = (album != null)  &&  (album.length() > 0);
                boolean hasArtist = (theArtist != null)  &&  (theArtist.length() > 0);
                boolean hasYear = (year != null)  &&  (year.length() > 0);
                // Separators go only between parts that are present, in the order album, artist,
                // year. Example: artist "Ann" and a year but no album gives "Ep 1 (Ann, <date>)".
                if (hasAlbum  ||  hasArtist  ||  hasYear) {
                    String desc = trackDescription + " (";
                    if (hasAlbum) {
                        desc = desc + album;
                        if (hasArtist) {
                            desc = desc + ", " + theArtist;
                        }
                        if (hasYear) {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // localized date rather than as the raw string.
                            desc = desc + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            desc = desc + theArtist;
                            if (hasYear) {
                                desc = desc + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                desc = desc + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    desc = desc + ")";
                    trackDescription = desc;
                }
                if (trackDescription.length() > 0) {
                    trackDescription = trackDescription + " ";
                }
                // When a title is present, the URI always follows it after a space.
                trackDescription = trackDescription + selectedTrack.uri;
            } else {
                // An untitled track is described by its URI alone, or left empty if the URI is
                // missing too.
                String uri = selectedTrack.uri;
                if ((uri != null)  &&  (uri.length() > 0)) {
                    trackDescription = selectedTrack.uri;
                }
            }
        }

        // An empty description stays empty, so callers can fall back to the app name.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound once writing to
     * external storage is permitted.
     *
     * @param toneType Request type: 1 = ringtone, 2 = notification, 3 = alarm
     * @param itemIndex The index in the active playlist of the track
     */
    private void requestRingtoneSet(int toneType, int itemIndex) {
        // defer until permission for writing to external storage is granted
        this.pendingRingtoneType = toneType;
        // The pair is stored before asking, so onRequestPermissionsResult knows which track and
        // sound type to apply once the answer arrives.
        this.pendingTrackPosition = itemIndex;

        // check if we have permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due;
            // otherwise the system request is made directly, with toneType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored type as the request code; Cancel, any
                // other button or dismissing the dialog clears the pending pair so a late result
                // does nothing.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // show the standard permission request dialog UI
                                        ActivityCompat.requestPermissions(Podcast27502.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // show the standard permission request dialog UI
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, toneType);
            }
        } else {
            // we already have permission
            switch (toneType) {
                // Request types 1, 2 and 3 map to the ringtone, notification and alarm sound
                // types; any other value does nothing, and the pending pair is cleared in every
                // case.
                case 1:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clear the pending values that lead to this request
            pendingRingtoneType = -1;
            // Cleared because the request completed right here; the permission paths leave the
            // pair set for onRequestPermissionsResult to clear.
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings; if allowed, the settings screen
     * is opened and the request is continued in onActivityResult.
     *
     * @param toneType Request type: 1 = ringtone, 2 = notification, 3 = alarm
     * @param itemIndex The index in the active playlist of the track
     */
    private void requestWriteSettings(int toneType, int itemIndex) {
        // Stored first so onActivityResult can continue the same request after the user returns
        // from the settings screen.
        this.pendingRingtoneType = toneType;
        this.pendingTrackPosition = itemIndex;
        // Only the OK button leads on; Cancel, other buttons and dismissing all clear the pending
        // pair.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for writing settings for this package;
                                // the result arrives in onActivityResult under request code 50,
                                // which checks the permission again.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param updateIntervalMillisecs Maximum age of the saved playlist
     */
    private void loadPlaylist(long updateIntervalMillisecs) {
        // The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // the latter makes PlaylistManagerReceiver expand the list from the resource arrays
        // instead.
        Intent loadIntent = new Intent("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.action.LOAD", null, this, Podcast27502_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27502_playlist.json");
        // Saved playlists older than this age are not used. onCreate passes 0 while the track info
        // dialog is being restored and 86400000 ms (24 × 60 × 60 × 1000, one day) otherwise;
        // onRestart passes one day.
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", updateIntervalMillisecs);
        startService(loadIntent);
    }

    /**
     * Remove dialog saying "getting track info" and show track info.
     *
     * @param item The audio item whose info we're showing
     * @param info Shoutcast info
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the task and pending item at once, then posts the dialog change to the handler,
        // so removeDialog and showDialog run on the main thread whichever thread the callback came
        // from.
        metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(3);
                    // Missing info and the empty info object are treated alike: the dialog shows
                    // the item title and no stream section.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        // no shoutcast info to display
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        // there may be a song title in shoutcast data
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes after a blank line. Example: title "Radio" with
                            // song "Tune" gives "Radio", an empty line, then "Tune".
                            title = title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // Stream info is shown as five lines: online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no info has its URI stored in lastErrorHtml;
                    // onPrepareDialog then skips the network fetch for that same URI and shows the
                    // dialog without stream info.
                    if (isNewErrorHtml(item.uri) && item.type.isLiveStream() && ((info == null) || (info == ShoutcastInfo.empty()))) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /** The repeat mode saved by setRepeatMode, or OFF when none is saved */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the value setRepeatMode saved under "REPEAT_MODE"; a stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the repeat mode of the player and the playlist and saves it in the preferences.
     *
     * @param newMode The new mode
     * @param broadcastMessage Message to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String broadcastMessage) {
        // The mode is applied to the service and to this playlist separately, and also saved, so a
        // playlist loaded later picks it up through getSavedRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // put value into shared preferences for repeat mode
        SharedPreferences sharedData = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedData != null) {
            SharedPreferences.Editor prefEditor = sharedData.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the new mode is on disk before the message is
                // shown.
                prefEditor.commit();
            }
        }

        // only show message if there is a supplied message text
        if ((broadcastMessage != null) && (broadcastMessage.length() > 0)) {
            if ((broadcastMessage != null) && (broadcastMessage.length() > 0)) {
                // A single toast is reused and its text replaced, so quickly cycling through the
                // repeat modes shows only the latest message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(broadcastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a permission explanation with OK and Cancel buttons.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button value; dismissing
        // with back or outside the dialog goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isNewErrorHtml(String html) {
        // A null value is never new; any other value is new unless it equals the URI stored in
        // lastErrorHtml.
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Sets the status text for the playlist currently active in this activity
     *
     * @param text Status text to set on screen
     */
    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState still saves it.
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Plays the track at the given index of this activity's playlist.
     *
     * @param trackIndex Index of track in the playlist that should begin playing
     */
    private void playTrack(final int trackIndex) {
        // The current index is set before the service gets the playlist, so the service sees the
        // requested track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem playItem = null;
        // The item comes from the adapter, so nothing is played before updateList has created it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            playItem = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        // Needs both an item and a bound service; otherwise nothing is played and the bind below
        // is not attempted either.
        if ((playItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Uses the service's own play action and class, so the intent reaches the running
            // service instance.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            // if resuming a partially played item pass the position to seek to
            boolean isResuming = (audioCache != null);
            if (isResuming) {
                // A saved position of 0 or more is sent as the seek target, so a partly played
                // download resumes; a negative value starts from the beginning.
                final int seekStartPosition = audioCache.getProgress(playItem.uri);
                if (seekStartPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekStartPosition);
                }
            }
            startService(playIntent);
            // look up the status text view again on the next status update
            titleView = null;
            // bind service (if not already bound) so we can talk to its instance
            if (!playerBound) {
                // The play intent doubles as the bind intent; the request flag stops onStart from
                // binding a second time.
                playerBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the ringtone service to set the selected track as ringtone, notification or alarm sound.
     *
     * @param itemIndex The index in the active playlist of the track
     * @param toneType The kind of sound (ringtone, notification or alarm)
     */
    private void setRingtoneOrSound(int itemIndex, int toneType) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone that can take a ringtone. Each failure shows its own toast and
        // returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedTrack = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(toneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!isPhoneCapable() && (toneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The set ringtone service gets the item, the playlist folder and the sound
                    // type; its result is broadcast to SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                    ringtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, and the
     * callers here only pass those three.
     */
    private String getRingtoneLabel(int toneType) {
        int msgId;
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE: msgId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: msgId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: msgId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(toneType));
        }
        return getString(msgId);
    }

    /**
     * @return Event name for this feed type
     */
    private static String getEventName() {
        // Always returns "podcast_event".
        String feedName = "Podcast";
        return feedName.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Builds the playlist header (name, source, current shuffle order, repeat off, detail
        // activity) and publishes it through setLoadedPlaylist, then asks the playlist manager to
        // fill it from the four resource arrays and save it afterwards. The result arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27502_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast27502/podcast_playlist_31";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // Keeps the shuffle order of the list currently shown, or of the service, across the
        // rebuild.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast27502_Episode";
        // Must come before startService, because the manager fills in the playlist published here.
        Podcast27502_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27502_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27502_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27502_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27502_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27502_playlist.json");
        // save it afterwards
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The saved file is the one loadPlaylist reads back, so a later load can skip expanding.
        startService(expandIntent);

        // The refresh spinner runs until the EXPANDED or ERROR_EXPANDING broadcast calls
        // hideRefreshButton.
        showRefreshButton();
    }

    /**
     * Sets the adapter's playlist, updating the list's contents on screen as well.
     */
    private void updateList() {
        // Creates the adapter on the first call and afterwards swaps the playlist (and cache, if
        // bound) into it, restores the saved scroll row, and serves one pending auto-play request
        // if the service is bound.
        if (recyclerView != null) {
            // The first adapter gets audioCache as it is, which may still be null; the cache
            // connection passes it in once bound.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast27502));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                    if (audioCache != null) {
                        ((PlaylistAdapter)adapter).setCache(audioCache);
                    }
                }
            }
            // Returns to the row saved by saveListPosition, for example the position saved before
            // a manual refresh.
            restoreScrollPosition();

            // if not playing anything then start playing selected item
            Playlist activePlaylist = playlist;
            if ((activePlaylist != null) && (audioService != null)) {
                // autoPlayTrack wins over pendingAutoPlay. Example: autoPlayTrack is 2 and the
                // service is stopped, so track 2 starts and both requests are then cleared.
                if (autoPlayTrack >= 0) {
                    boolean isActive = (activePlaylist != null) && activePlaylist.isSamePlaylist(audioService.getPlaylist());
                    // A paused service on this same list keeps its paused track instead of being
                    // replaced by the auto-play track.
                    if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1; // make sure we don't AGAIN request track to be started
                } else if (pendingAutoPlay) {
                    boolean isActive = (activePlaylist != null) && activePlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the flag is left alone.
                    return;
                }
                // Cleared even when the service state blocked playback, so auto-play is tried at
                // most once.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list becomes this activity's
     * list and the service's, a missing list starts an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old list: true when the service has no list or holds the old one.
                boolean plays = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the replacement: repeat comes from the preferences,
                // shuffle from the old playlist through getPlaybackOrder.
                Playlist.RepeatMode prevMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                // new playlist was loaded, so use it for UI
                final Playlist newPlaylist = Podcast27502_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevMode;
                    playlist.shuffleMode = shuffle;
                    // Carries the playing track's index and the player state onto the new list
                    // before the adapter shows it.
                    setPlaylistRepeatSource(playlist);
                    updateList();
                    // A loaded list is saved again through the manager.
                    savePlaylist();
                    // Refreshes the service's list even when setPlaylistRepeatSource left it
                    // alone, as long as the service was playing the old list or had none.
                    if (plays) {
                        // refresh the active playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded, so create it
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // a playlist expansion has finished, and thus refresh should stop
                boolean plays = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as the loaded case without savePlaylist, since the expand request
                // already asked the manager to save afterwards.
                Playlist.RepeatMode prevMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                final Playlist newPlaylist = Podcast27502_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevMode;
                    playlist.shuffleMode = shuffle;
                    setPlaylistRepeatSource(playlist);
                    updateList();
                    if (plays) {
                        // refresh the active playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner even when the manager returned no playlist.
                hideRefreshButton();
            } else if ("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name; a name that is not a constant
                    // makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // Publishes this playlist as the manager's loaded playlist and then starts the save, so
        // the manager writes this list to the playlist file.
        Intent saveIntent = new Intent("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.action.SAVE", null, this, Podcast27502_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27502_playlist.json");

        // Must come before startService so the manager sees this list.
        Podcast27502_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Order of preference: the playlist's shuffle mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls the list to the position saved by saveListPosition.
     */
    private void restoreScrollPosition() {
        // Uses the activity's own preferences file; with nothing saved the list scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position and the player state of the playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible (for example an empty list), and 0 is saved
            // instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current index are saved in the same file as the
                        // scroll row.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate grant for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the device is treated as phone capable; only PHONE_TYPE_NONE
        // makes it false.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ringtone setting requires this exact state; a read-only mount does not count as mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override public final void onItemClick(int selectedTrackIndex) {
        // Negative indexes, such as the -1 a RecyclerView reports for a row with no position, are
        // ignored.
        if (selectedTrackIndex < 0) {
            return;
        }
        // CLEAR_TOP brings back an existing episode screen in the task instead of stacking another
        // one.
        Intent resultIntent = new Intent(this, Podcast27502_Episode.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("TRACK_INDEX", selectedTrackIndex);
        // The episode screen reads the playlist from the manager, so it is published before the
        // launch.
        Podcast27502_PlaylistManager.setLoadedPlaylist(playlist);
        // The launch goes through AdLoader, which starts the episode intent.
        AdLoader.launch(this, new LaunchRequest(this, resultIntent));
    }

    /**
     * The group ID of each entry selects the action and the item ID carries the list index, which
     * onContextItemSelected reads back. Groups: 6 info, 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if ((playlist != null)  &&  playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);

            // Track info is offered only when the row has an item.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only track info and share can appear.
            if (audioCache != null) {
                boolean isCurrentTrack;
                // Remote items that are not cached yet get the download and stream entries; local
                // or cached items get the play entries in the other branch.
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCache.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheState state;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing. Example: state NONE offers both download entries;
                        // STREAMING hides download and play but still offers download only.
                        boolean canDownload = (audioCache != null) && ((state = audioCache.getState(uri)) != CacheItem.CacheState.QUEUED) &&
                                 (state != CacheItem.CacheState.DOWNLOADING) &&
                                 (state != CacheItem.CacheState.DOWNLOADED) &&
                                 (state != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            // Start download and play
                            if (audioCache.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            // Download only
                            menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download
                    String uri = audioItem.uri;
                    // Cancel is offered only while a download is running; queued items get no
                    // cancel entry.
                    boolean canCancel = (audioCache != null) && (audioCache.getState(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (canCancel) {
                        menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream
                    uri = audioItem.uri;
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCache != null) && ((streamState = audioCache.getState(uri)) != CacheItem.CacheState.STREAMING) &&
                             (streamState != CacheItem.CacheState.DOWNLOADING) &&
                             (streamState != CacheItem.CacheState.DOWNLOADED) &&
                             (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only if the service holds this playlist and the row
                    // is that playlist's current index.
                    isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentTrack = isCurrentTrack && playlist.isCurrent(listIndex);

                    // offer pause/stop if playlist is current and this track is the selected track for that playlist
                    if (isCurrentTrack) {
                        if (audioService.isPlaying()) {
                            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                        }
                    }

                    // Stop is offered for the current track while it plays or is paused, and
                    // rewind only when the service reports a position above 0.
                    if (isCurrentTrack  &&  (audioService.isPlaying() || audioService.isPaused())) {
                        // allow STOP if playing or paused
                        menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        // and REWIND if there is something to rewind
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // rewind a track with a saved position
                        if (audioCache.getProgress(audioItem.uri) > 0) {
                            // Any other track can be rewound only if the cache holds a saved
                            // position above 0 for it.
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For local or cached items the decision uses the playlist's stored state,
                    // which setPlaylistRepeatSource copied from the service.
                    isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentTrack = isCurrentTrack && playlist.isCurrent(listIndex);
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered for every row except the current one while it is playing.
                    if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, listIndex, 0, R.string.audio_context_menu_play);
                    }

                    // offer pause/stop if playlist is current and this track is the selected track for that playlist
                    if (isCurrentTrack) {
                        // Pause is also offered while the track is preparing.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                        }

                        // allow STOP if playing or paused
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            // Stop is offered in every state but Stopped.
                            menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        }

                        // and REWIND if there is something to rewind
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // rewind a track with a saved position
                        if (audioCache.getProgress(audioItem.uri) > 0) {
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the item's file is in the cache.
                    if ((audioItem != null) && audioCache.isCached(audioItem.uri)) {
                        menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid index, even without a cache service.
            if (shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27502_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent screens come from the activity_000_classes resource array.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker whether the parent can be reached, with the "material" key.
     */
    @Override protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() { return true; }

    /**
     * Continues a pending "set ringtone" after the user returns from the settings screen.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 50, the settings screen opened by requestWriteSettings, is handled; every
        // result still goes on to the superclass.
        switch (requestCode) {
            case 50:
                // Continues only if both halves of the pending pair are set; if the permission is
                // still missing the request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1)) {
                        requestRingtoneSet(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback for user clicks on one of the player buttons.
     *
     * @param view The view on which the user selected this action
     */
    @Override public void onClick(View view) {
        // Handles the player buttons, shuffle and repeat. Prev and next talk to the service when
        // it holds this list; otherwise they only move this list's own current index and redraw
        // the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before play starts, so play always
                    // runs this list; the start index is its current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int startTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", startTrackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Logged only when the play intent was sent, since the block needs a bound
                    // service.
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast27502");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    // The service is not involved: only the highlighted row moves, and the next
                    // play starts from there.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String message;
                // Flips between sequential and shuffle and changes only this playlist's mode; the
                // service keeps its own mode until it gets the playlist again.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // repeat for one track.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step saves the mode and
                // shows its message.
                switch (repeatMode) {
                    case OFF:
                        // turn on repeat for current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // turn on repeat for all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu items.
     *
     * @param item Menu item selected; its item ID is the track index and its group ID the action
     * @return True if the menu item was handled here
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the list index put there by onCreateItemContextMenu; -1 is handed to the
        // superclass unhandled.
        int selectedTrack = item.getItemId();
        if (selectedTrack != -1) {
            // The group ID chooses the action; group numbers without a case here go to the
            // superclass.
            int eventTypeId = item.getGroupId();
            switch (eventTypeId) {
                // Storing pendingItem and showing dialog 3 makes onPrepareDialog start the
                // metadata fetch for this item.
                case 6:
                    // show the track info dialog
                    if (playlist != null) {
                        AudioItem listenerChoice = playlist.getItem(selectedTrack);
                        if (listenerChoice != null) {
                            pendingItem = listenerChoice;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 need their enable flag; with settings writable the storage
                // permission is checked next, otherwise the settings permission is requested first
                // and the flow continues in onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, selectedTrack);
                        } else {
                            requestWriteSettings(1, selectedTrack);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, selectedTrack);
                        } else {
                            requestWriteSettings(2, selectedTrack);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, selectedTrack);
                        } else {
                            requestWriteSettings(3, selectedTrack);
                        }
                    }
                    break;
                case 4:
                    // The text comes from describeTrack, falling back to the activity name when
                    // the track gives no description.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem listenerChoice = playlist.getItem(selectedTrack);
                            if (listenerChoice != null) {
                                String mediaPost = describeTrack(listenerChoice);
                                if (mediaPost.length() == 0) {
                                    mediaPost = getString(R.string.listening_to, ActivityIdResolver.getName(this, appSourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, mediaPost);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stream and play both go through playTrack, which resumes from any saved
                // position.
                case 15:
                case 14:
                    playTrack(selectedTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast27502");
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem listenerChoice = playlist.getItem(selectedTrack);
                        // Only remote items that are not live streams can be downloaded; other
                        // items do nothing.
                        if ((listenerChoice != null) && listenerChoice.isRemote()  &&  !listenerChoice.type.isLiveStream()) {
                            // A fresh request code keeps this track's pending play intent separate
                            // from those of earlier downloads.
                            final int notificationId = RequestCodes.next();
                            // download and start playing automatically when done
                            PendingIntent playIntent = getPlayPendingIntent(this, playlist, selectedTrack, listenerChoice.title, notificationId);
                            if (playIntent != null) {
                                // Bound: the cache service is called directly. Not bound: the same
                                // download with auto-play is sent as a start intent, so it runs
                                // even without a connection.
                                if (audioCache != null) {
                                    audioCache.downloadFile(listenerChoice.uri, false, true, playIntent);
                                } else {
                                    // start a download through the cache service
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", listenerChoice.uri);
                                    boolean playOnCompletion = true;
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", playOnCompletion);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                FirebaseTracker.logEvent("Podcast", "Play", "Podcast27502");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same split as download and play, but without auto-play or a pending play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem listenerChoice = playlist.getItem(selectedTrack);
                        if ((listenerChoice != null) && listenerChoice.isRemote() && !listenerChoice.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(listenerChoice.uri, false);
                            } else {
                                // start a download through the cache service
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", listenerChoice.uri);
                                boolean playOnCompletion = false;
                                downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", playOnCompletion);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel works only through the bound cache service; unbound, the action does
                    // nothing.
                    if ((playlist != null) && (audioCache != null)) {
                        AudioItem listenerChoice = playlist.getItem(selectedTrack);
                        if (listenerChoice != null) {
                            audioCache.cancelDownload(listenerChoice.uri);
                        }
                    }
                    break;
                // Deletes directly when bound, otherwise through a start intent to the cache
                // service.
                case 19:
                    if (playlist != null) {
                        AudioItem listenerChoice = playlist.getItem(selectedTrack);
                        if (listenerChoice != null) {
                            if (audioCache != null) {
                                audioCache.deleteCachedFile(listenerChoice.uri);
                            } else {
                                // start a deletion through the cache service
                                Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", listenerChoice.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause, stop and rewind check again that the track is the current one of the
                    // service's playlist, since the menu may be out of date by the time an entry
                    // is picked.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrent(selectedTrack)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrent(selectedTrack)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // The current track is rewound both in the player and in its saved position; any
                // other track only has its saved position set to 0. The list is redrawn only if
                // one of these happened.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrent(selectedTrack)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                // update saved position for this item as well
                                audioCache.setProgress(playlist.getUri(selectedTrack), 0);
                            }
                            rewound = true;
                        } else if (audioCache != null) {
                            // rewind track that's not currently playing
                            audioCache.setProgress(playlist.getUri(selectedTrack), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, whose result is returned instead of
                    // true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, and then either
     * asks the playlist manager for the playlist or builds it directly, unless the manager is
     * already busy and its broadcast will deliver the list.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, because onStart uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27502_activity_title);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; the id is used later to name the activity in share texts.
        if (appSourceId == -1) {
            appSourceId = ActivityIdResolver.resolve(this);
        }

        boolean restoringTrackInfo = false;
        // The track info fields are restored here so onPrepareDialog can show the dialog again
        // without fetching metadata.
        if (savedInstanceState != null) {
            // if track info was displayed then show it again
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means the metadata fetch was running; the playlist load below
            // then uses a max age of 0.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is used only on first creation; after a configuration change the
        // track is not started again.
        if (intent != null) {
            // track to play automatically, if any
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always starts false here, so only autoPlayTrack can cause playback on creation.
        pendingAutoPlay = false;

        // While the manager is not busy, an expandable list is loaded from its saved file and a
        // fixed list is built from the resource arrays straight away.
        if (!Podcast27502_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27502_track_types, R.array.Podcast27502_track_files);
            if (playlistExpandable) {
                refreshVisible = true;
                // reload the saved playlist if it is older than a day, unless restoring the track info
                long updateIntervalMillisecs =
                        showingTrackInfo  ||  restoringTrackInfo ? 0L : 86400000L;
                // Example: with no track info being shown the maximum age is 86400000 ms, so a
                // saved list up to one day old is used.
                loadPlaylist(updateIntervalMillisecs);
            } else {
                // Builds the list synchronously from the same four arrays the manager uses when
                // expanding, so a list that cannot be expanded needs no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast27502/podcast_playlist_31";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast27502_track_files, R.array.Podcast27502_track_titles, R.array.Podcast27502_track_descriptions, R.array.Podcast27502_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast27502_Episode";
                playlist = loaded.build();
                // Shows the list at once; the services may not be bound yet, so auto-play waits
                // for the player connection.
                updateList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list; the refresh state is
            // only worked out here on first creation, since a recreation restored it from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27502_track_types, R.array.Podcast27502_track_files);
                refreshVisible = playlistExpandable;
            }
            // A running expansion keeps the spinner going, which starts once the refresh menu item
            // exists.
            if (Podcast27502_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A banner ad is loaded into the content layout; onDelayedAdLoad loads it again.
        LinearLayout adRoot = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adRoot);

        // The rotation at creation time is stored.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while metadata
     * is fetched. Each is created once, and onPrepareDialog fills it before every showing.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept so onPrepareDialog can fill in the fields and onSaveInstanceState can read
                // the scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                             .setCancelable(true)
                             .setView(this.trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                 // OK and cancel both clear showingTrackInfo, so the dialog is not
                                 // shown again after recreation.
                                 @Override public final void onClick(DialogInterface dialog, int which) {
                                     showingTrackInfo = false;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override public final void onCancel(DialogInterface dialog) {
                                     showingTrackInfo = false;
                                 }
                             })
                             .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata fetch and removes
                // the dialog, so showTrackInfo does not open the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            // cancel the metadata task
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
     * Creates the options menu; the share item is shown as an action if enabled, and the
     * refresh item only if the playlist can be refreshed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With the icon enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refresh is visible; a refresh that was asked for
        // before the menu existed (refreshSpinning) starts now.
        if (refreshVisible) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // we were supposed to start the refresh progress when it was shown
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adRoot = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adRoot);
    }

    /**
     * Cancels the metadata fetch so its callback does not show a dialog for a closing activity;
     * audioService is released here and not in onStop.
     */
    @Override public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets menu item to show user we are refreshing the playlist.
     */
    private void showRefreshButton() {
        // Expands the refresh item's action view to show activity. Without the item the request is
        // remembered in refreshSpinning, which onCreateOptionsMenu and the saved instance state
        // both carry on.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // start it when the menu item is available
            refreshSpinning = true;
        }
    }

    /**
     * Hides playlist refresh indicator.
     */
    private void hideRefreshButton() {
        // Collapses the action view if the item exists; the deferred request is cleared in either
        // case.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Called when user selects one of the options menu items.
     *
     * @param item Menu item selected
     * @return True if the item was handled here or by the superclass
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Every case that sets handled stops the item from reaching the superclass.
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.refresh:
                // save current position so we can restore it
                saveListPosition();
                // The position saved just before lets updateList return to the same row once the
                // expanded list arrives.
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast27502");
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                // the selected shuffle mode is not applied
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                // the selected shuffle mode is not applied
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Opens the episode screen for the current index only when the service holds this
            // list; otherwise a "no current track" toast is shown, and the item counts as handled
            // in both cases.
            case R.id.goto_current_track:
                Playlist activePlaylist = playlist;
                if ((activePlaylist != null) && (audioService != null)) {
                    boolean isActive = activePlaylist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = activePlaylist.getCurrentIndex();
                    if (isActive  &&  (currentTrack != -1)) {
                        intent = new Intent(this, Podcast27502_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // Published before the start for the same reason as in onItemClick.
                        Podcast27502_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            // Handled even without a bound service, in which case nothing happens.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // share text with the current track listening information
                String mediaPost = "";
                // With a track in the service the post uses the service's now-playing text
                // (skipped if empty or the "no track" text) followed by the playing item's URI.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    // if the service knows the title of the playing item include that in the post
                    if ((playingTitle != null) && (playingTitle.length() > 0) && !playingTitle.equals(getString(R.string.no_track))) {
                        mediaPost = getString(R.string.listening_to, playingTitle);
                    }
                    // and the URI of the playing item
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (mediaPost.length() > 0) {
                            mediaPost = mediaPost + " ";
                        }
                        mediaPost = mediaPost + playingItem.uri;
                    }
                } else {
                    // describe the current track of the playlist
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Without a current service track the playlist's current item is
                        // described; -1 means there is nothing to describe.
                        mediaPost = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Falls back to "listening to" with the activity name, so the share text is never
                // empty.
                if (mediaPost.length() == 0) {
                    mediaPost = getString(R.string.listening_to, ActivityIdResolver.getName(this, appSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mediaPost);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, including the two shuffle items, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position so returning to the screen restores the same row.
     */
    @Override public void onPause() {
        super.onPause();
        // make it possible to return to the same list position
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Called before showing dialogs to update their content.
     *
     * @param id Dialog id
     * @param dialog The dialog instance
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the stored track info fields; dialog 3 starts the metadata fetch
        // for pendingItem, or removes itself if there is none.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Only filled while showingTrackInfo is set, so a stale showing keeps whatever text it
            // had.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the "no title" string.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section (artist, album, year, stream info, description) is a heading, a
                    // rule and a text view, shown only when its value is non-empty and hidden with
                    // GONE otherwise; the heading and rule variables are reused for each section.
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalRule = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.album_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.year_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.description_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // restore scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling at once would be clamped to the old content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public final void run() {
                                        scrollView.scrollTo(0, Podcast27502.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item type: live streams query stream info over the network,
            // assets are read from the app's assets, and other items use a remote metadata task.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI is stored in lastErrorHtml is shown at once without
                    // stream info instead of being queried again.
                    boolean isNewErrorHtml = isNewErrorHtml(item.uri);
                    if (isNewErrorHtml) {
                        // get the stream's shoutcast info
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override public final void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // The task is stored in metadataTask so cancelling the progress dialog or
                        // onDestroy can stop it; its callback reaches showTrackInfo.
                        StreamInfoTask remoteTask = new StreamInfoTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // retrieve metadata from the file
                    pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override public final void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets in a folder are opened by their path in that folder. Example:
                            // folder "audio" and file "ep1.mp3" give "audio/ep1.mp3"; an empty or
                            // missing folder uses the file name alone.
                            String audioName = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioName)});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened still gets an info dialog, with the
                            // title and description only, posted after the progress dialog is
                            // removed.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoAlbum = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Podcast27502.this.showDialog(2);
                                        isNewErrorHtml(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched by URI with a remote metadata task.
                        RemoteInfoTask mediaTask = new RemoteInfoTask(callback);
                        metadataTask = mediaTask;
                        mediaTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after the fetch was cancelled, so the progress
                // dialog is only removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The current-track item is visible under the same condition that onOptionsItemSelected checks
     * before opening it: the service holds this list and the list has a current index.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null) {
            boolean visible = false;
            Playlist activePlaylist = playlist;
            if ((activePlaylist != null) && (audioService != null)) {
                boolean isActive = activePlaylist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = activePlaylist.getCurrentIndex();
                visible = isActive  &&  (currentTrack != -1);
            }
            currentItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for returning the permission request from the OS.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the tone types requestRingtoneSet used when asking, and
                // the stored pendingTrackPosition picks the track. A denied request does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes passed on to the superclass.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Expands or reloads the playlist when the activity is restarted, if the playlist
     * is expandable.
     */
    @Override protected void onRestart() {
        // Only expandable lists react: a list whose last status was EXPANDED is expanded again,
        // and a SAVED one is reloaded if older than a day; any other status leaves it alone.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast27502_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity instance as retained over a configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained for a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves member variables so they can be restored if the activity needs to be
     * destroyed and then re-created.
     *
     * @param outState State map to which to write notable object instances
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending metadata item, the last stream URI without
        // info, the track info fields, the refresh state and the status text.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save the scroll position of the track info
        if (showingTrackInfo) {
            // The scroll offset is saved only while the info dialog is shown and its view exists;
            // otherwise onCreate reads the default 0.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        // track if action bar has refresh menu item and whether that has request to show refresh as running
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override public void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a change made in the preferences
        // screen applies on return.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The request flag keeps a second bind from starting while the first connection is still
        // pending.
        if (!playerBound  &&  !playerBindRequested) {
            playerBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after
        // unbindService; if it is already bound only the two cache files are selected and loaded
        // again.
        if ((cacheBound == false)  &&  (cacheStarted == false)) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // bind only after the service was started
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCache != null)) {
            audioCache.selectFile("audio_cache.dat");
            audioCache.preload("Podcast27502_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field to null, so every start registers exactly one of each.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Steps run in this order: save the playlist, cancel the cache check, unbind the player,
     * detach the cache from the adapter, ask the cache service to save, unbind the cache and set
     * audioCache to null, unregister the receivers, drop cached views and stop the spinner.
     */
    @Override public void onStop() {
        super.onStop();

        // save the playlist if it is expandable and not being saved or expanded already
        if (playlistExpandable) {
            // The playlist is not saved while the manager is already saving or expanding it.
            boolean savingOrExpanding = Podcast27502_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }

        // Cancelled before audioCache is set to null, so the pass stops without relying on a
        // service that is going away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind was requested, since bindService was already called with
        // this connection.
        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter)adapter).setCache((CacheSnapshot)null);
        }
        // ask cache service to save the cache
        AudioCacheService.requestSave(this, audioCache);
        // The save request above must come first, while audioCache still refers to the bound
        // service; it is set to null here after unbinding.
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCache = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on the next use.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override protected void onToolbarSwatchReady(int pixelColor, int rgbColor) {
        // -1 is ignored, so the previous toolbar color stays.
        if (pixelColor != -1) {
            toolbarColor = pixelColor;
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Every screen of this activity uses the audio_main layout, which holds the RecyclerView, the
     * track title, the time view and the ad layout looked up elsewhere here.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
