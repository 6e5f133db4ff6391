/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD
 * reads a file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from
 * string-array resources, starting from the static currentPlaylist. SAVE writes currentPlaylist to
 * a file. Every status change goes through setStatus, which keeps it in a volatile field and
 * persists it to SharedPreferences, so readStatus and the is... helpers can query it without a
 * service instance. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * loader and expander the worker is using.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12320_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, see the loader or expander the
     * worker thread has just created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared afterwards, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. Successful load and expand broadcasts replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    private static final String LOAD = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.ERROR";

    /**
     * Also names the SharedPreferences file; in the shown code, saveStatus writes only the
     * "STATUS" key there.
     */
    private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager";

    // Prefix of this service's action and broadcast names.
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Builds an explicit intent for this class, so starting it delivers LOAD to onHandleIntent. A
     * max age of 0 accepts the file whatever its timestamp, unlike the 24-hour default that
     * applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Podcast12320_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);                         // 0: skip the age check
        return intent;
    }

    public Podcast12320_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast12320_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // While a save is in progress, its loader is not cancelled on destroy; outside saving, a
        // pending or running load is marked CANCELLED by setting the loader's state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL
        // flags the current loader and expander at once instead of waiting behind them in the
        // queue.
        if ((intent != null) && (CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even when other intents are still
            // queued. onDestroy then cancels whatever is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default is 24 × 60 × 60 × 1000 = 86,400,000 ms and applies only when
                // the extra is missing.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);    // default to 24 hours
                // A null or empty filename fails with ERROR_LOADING before any loader is created.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read. The expander check
                    // also covers an expander left over from an earlier EXPAND in this instance.
                    if (cancelled || (storage != null && (storage.isCancelled())) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // No cancellation and no playlist: the broadcast carries whatever
                            // status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                Playlist source = currentPlaylist;        // keep the source; the static field is replaced once the expanded playlist is broadcast
                String playlistId = null;
                if (source != null) {
                    // Captured here so every later error broadcast in this branch can name the
                    // source playlist.
                    playlistId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than "". A null
                    // filename passes this check, and savePlaylist then turns it into
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Returning here means no resources are read and no expander is built once
                    // CANCEL has arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if ((source != null) && ((res = getResources()) != null) && ((expander = new Playlist.PlaylistExpander(source.id, source.name)) != null)) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.name = source.name;
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.imageUrl = source.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    // Cancellation wins over a built playlist: if CANCEL arrived during expand,
                    // the result is dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order matters. The status becomes EXPANDED, AudioService is told, and
                        // the broadcast replaces currentPlaylist. Only then does the optional save
                        // run, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no currentPlaylist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds when this request is handled; a null
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Each call replaces storage with a new loader, so a cancel reaches the current load. The
     * current time is taken before loading, so the file's age is measured from when the load
     * started. For example, with maxAge 86,400,000 and a timestamp 25 hours earlier, age is
     * 90,000,000 > maxAge, so the result is STALE and null. A timestamp in the future, giving a
     * negative age, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
            if (storage != null) {
                try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled loader returns null with the status still LOADING; the caller's
                // cancellation check then reports CANCELLED_LOADING.
                if (!storage.isCancelled() && (!storage.hasFailed())) {
                    long age = now - storage.timestamp;
                    // A maxAge of 0 or less skips the age check entirely.
                    if (maxAge > 0) {
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = storage.readPlaylist(Podcast12320_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // currentPlaylist is not set here but in broadcastPlaylistLoaded, once the
                    // caller has ruled out cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works whether or not the service is running; it returns
     * UNKNOWN when the key is absent. valueOf accepts the stored string because saveStatus only
     * ever writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * This helper and the two below reflect the last persisted status, which can outlive the
     * service instance that wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preference, and the broadcasts read the field.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor !=null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, which in this service is
                // the worker thread running onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING plus an error broadcast. Success returns early after the SAVED broadcast. The
     * status is SAVING while this loader runs, so onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(Podcast12320_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the newly loaded
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the expanded
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers the cause, for example CANCELLED_LOADING versus
        // ERROR_LOADING. The filename and id are added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if ((sourcePlaylistId != null)) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
