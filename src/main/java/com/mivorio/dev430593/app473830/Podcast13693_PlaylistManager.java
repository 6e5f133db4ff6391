/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus twice: in a volatile field and in private SharedPreferences, so the static
 * getStatus helpers can read progress without binding to the service. The working playlist lives
 * in the static currentPlaylist. LOAD fills it from a file, EXPAND builds a larger playlist from
 * it using string-array resources and replaces it, and SAVE writes it out. Cancellation arrives on
 * the main thread through onStartCommand, and the worker sees it through the volatile cancelled,
 * loader and expander fields.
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

public class Podcast13693_PlaylistManager extends IntentService
{
    private static final String BASE_NAME =
            "com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager";
    private static final String ACTION_PREFIX = BASE_NAME + ".action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read by the LOAD handler; when absent it falls back to DEFAULT_MAX_AGE_MILLISECS, and a
     * value of 0 or less turns off the freshness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    private static final String BROADCAST_BASE_NAME = BASE_NAME;
    private static final String BROADCAST_PREFIX = BROADCAST_BASE_NAME + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String SERVICE_NAME = "Podcast13693_PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
     * widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Action and broadcast names both start with BASE_NAME + ".", so a receiver can match either
     * family with this prefix.
     */
    public static String getActionPrefix()
    {
        return BASE_NAME + ".";
    }

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status of this instance, read by broadcastError and onDestroy; setStatus keeps it in
     * step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile;
     * loader and expander below are volatile for the same reason.
     */
    private volatile boolean cancelled = false;

    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Podcast13693_PlaylistManager()
    {
        super(SERVICE_NAME);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                com.mivorio.dev430593.app473830.Podcast13693_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works when the service is
     * not running; putStatus stores name(), which valueOf maps back to the constant, and a missing
     * key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(BASE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // IntentService handles intents one at a time on its worker thread, so a queued cancel
            // would wait behind the running job. Catching it here on the main thread marks the
            // running loader and expander cancelled at once. The intent still goes to super and
            // later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Once the service stops, onDestroy cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before any checks, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            long defaultMaxAge = DEFAULT_MAX_AGE_MILLISECS;
            final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

            // broadcastError reads status.name(), so the status must be set first; a null filename
            // is simply left out of the error broadcast.
            if (filename == null || "".equals(filename))
            {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the saved playlist
            Playlist playlist = null;

            playlist = loadPlaylist(filename, maxAge);

            // A cancel during the load wins over any result: even a playlist that loaded is
            // dropped, currentPlaylist is left as it was, and an error with CANCELLED_LOADING goes
            // out instead of a loaded or not-loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
            {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Create intent to publish results
            Intent resultIntent;
            if (playlist != null)
            {
                resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced only on success, so a failed load keeps the previous playlist for
                // EXPAND and SAVE.
                currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(resultIntent);

            }
            else
            {
                // Attempted and failed to load playlist
                resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Last status is returned as an aid to debugging.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);

            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            boolean save = false;

            // Taken once into a local, so a later setCurrentPlaylist from another thread cannot
            // swap the playlist partway through this expansion.
            Playlist loadedPlaylist = currentPlaylist;
            String playlistId = null;
            Playlist playlist = null;

            int filesResId = 0;
            int titlesResId = 0;
            int descResId = 0;
            int trackTypesResId = 0;
            String filename = "";
            // Callers must pass all four array ids: 0 is never a valid resource id, and
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            if (loadedPlaylist == null)
            {
                // Nothing loaded to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = loadedPlaylist.id;
            filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            // Saving needs both the flag and a filename that is not empty; a missing filename is
            // null here, passes this test, and then makes savePlaylist report ERROR_SAVING.
            if (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            {
                save = true;
            }

            // Checked before the resource arrays are read, so a cancel that arrived earlier skips
            // the expansion entirely.
            if (cancelled)
            { // Cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null)
            {
                // Get our resources
                Resources r = getResources();
                if (r != null)
                {
                    expander =
                            new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                    if (expander != null)
                    {
                        // We have resources, and resource ids passed into
                        // the intent, so we now fetch the resources.
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descs = r.getStringArray(descResId);
                        String[] types = r.getStringArray(trackTypesResId);

                        // Header fields of the loaded playlist are copied onto the expander before
                        // expand() runs.
                        expander.imageUrl =
                                loadedPlaylist.imageUrl;
                        expander.description = loadedPlaylist.description;
                        expander.author = loadedPlaylist.author;
                        expander.link = loadedPlaylist.link;

                        playlist = expander.expand(files, titles, descs, types).build();
                    }
                }
            }

            // Tested before success, so a cancel that arrives during expand() is reported as
            // CANCELLED_EXPANDING even if build() still returned a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                // Successful expansion

                // Notify the audio service that the playlist has expanded.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; currentPlaylist is replaced with
                // it below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    // Create intent to publish results
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(resultIntent);

                }

                // Runs after the EXPANDED broadcast, so listeners hear of the expansion first;
                // savePlaylist then moves the status on to SAVED or ERROR_SAVING.
                if (save)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                // Reached when getResources() returned null or expand().build() produced no
                // playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,
                        playlistId);
            }

        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whichever playlist is current when this intent is handled; with none loaded,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Really handled in onStartCommand.
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        // A null playlist, a null filename and an empty filename all fall through to the
        // ERROR_SAVING branch below without touching the loader field.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so onStartCommand and onDestroy can reach it; onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // saved is set only after save() returns without throwing, so an IOException
                    // leaves it false and ends in ERROR_SAVING.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe)
                {
                    // Ignore, but note, and continue.
                    ioe.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough. If the loader was
     * cancelled or failed, the status is set to CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        PlaylistStatus stat = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before load(), so time spent in load() is not added to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    stat = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING;
                }
                else
                {
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, so the result is STALE and null is returned. A timestamp later
                    // than now gives a negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        stat = PlaylistStatus.STALE;
                    }
                    else
                    {
                        // Fresh enough; build the playlist.
                        playlist = loader.readPlaylist(this);
                        // FRESH is set directly and stat stays null, so the final setStatus below
                        // does not overwrite it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException extends IOException, so it must be caught first to be told
                // apart as NOT_FOUND.
                stat = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe)
            {
                stat = PlaylistStatus.ERROR_LOADING;
                ioe.printStackTrace();
            }
        }

        if (stat != null)
        {
            setStatus(stat);
        }
        return playlist;
    }

    /**
     * The field serves this instance's broadcasts and onDestroy; the persisted copy serves the
     * static getStatus checks.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Every error carries the current status name, so callers set the status before calling this;
     * filename and playlistId are added only when they are not null.
     */
    private void broadcastError(final String filename,
            final String playlistId)
    {
        Intent errorIntent;
        errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS,
                status.name());

        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void putStatus(String key, PlaylistStatus stat)
    {
        SharedPreferences prefs = getSharedPreferences(BASE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key, stat.name());
                // commit() writes synchronously, so the new status is visible to getStatus as soon
                // as setStatus returns.
                ed.commit();
            }
        }
    }
}
