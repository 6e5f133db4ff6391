/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each result through local broadcasts. Every phase is written as a
 * PlaylistStatus to shared preferences, so other components can poll progress through the static
 * getStatus helpers. A successful load or expand publishes its playlist as the static current
 * playlist. An expand then uses that playlist as its template and can end by saving the result, so
 * expand needs a playlist to be loaded or set first. A CANCEL request is handled in onStartCommand
 * on the main thread and sets flags that the worker checks once its blocking work returns.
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

public class Podcast20865_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file; the only key written to it here is "STATUS".
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_NS= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.";

    /**
     * Request actions; CANCEL is acted on in onStartCommand, while the other three are handled on
     * the worker thread in onHandleIntent.
     */
    private static final String PLAYLIST_LOAD_ACTION= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST= "com.mivorio.dev430593.app473830.Podcast20865.PlaylistManager.broadcast.ERROR";

    /**
     * The filename extra serves three uses: it is the load source, the save target, and it is
     * echoed back in result broadcasts.
     */
    private static final String PLAYLIST_FILENAME_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_STATUS_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_EXPANDER_FILES_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXPANDER_TITLES_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXPANDER_DESCRIPTIONS_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXPANDER_TYPES_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA= "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Max age used when a LOAD intent carries no max-age extra; createLoadIntent always passes 0,
     * which turns the age check off.
     */
    private static final long ONE_DAY_MILLIS= 86400000L;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request; the load path checks it after loading, and the expand path
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /** Centralized reference of current playlist; is good for as long as process lives. */
    private static Playlist currentPlaylist;

    public Podcast20865_PlaylistManager()
    {
        super("Podcast20865_PlaylistManager");
    }

    /**
     * Loads the file with max age 0, so a stored playlist is accepted however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i= new Intent(PLAYLIST_LOAD_ACTION);
        i.setClass(context, Podcast20865_PlaylistManager.class);
        i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        i.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0l);
        return i;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; it returns UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status= PlaylistStatus.UNKNOWN;
        SharedPreferences prefs= context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS"))
        {
            status= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status= getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status= getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status= getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist= playlist;
    }

    public static String getPrefix()
    {
        return PLAYLIST_MANAGER_PREF_NS;
    }

    /**
     * The broadcast manager is created here because every result path in onHandleIntent sends
     * through it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader field holds the saving loader, so it is left alone; a pending or
     * running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        // stop any load or expansion still in progress
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a job already in
     * progress on the worker. The cancel intent is still passed to super, and onHandleIntent later
     * ignores it because no branch matches CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action= intent.getAction();

            if(PLAYLIST_CANCEL_ACTION.equals(action))
            {
                cancelled= true;

                if(loader != null)
                {
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action= intent.getAction();

            if(PLAYLIST_LOAD_ACTION.equals(action))
            {
                // LOADING is persisted before the filename is checked, so even a bad request moves
                // the status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename= intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                long maxAge= intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, ONE_DAY_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist= loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load wins over any result. The expander
                    // check covers an expander left from an earlier expand in this service
                    // instance.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        // This broadcast also sets the current playlist.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // The status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is
                        // sent along in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if(PLAYLIST_EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist template= getCurrentPlaylist();
                if(template == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing extra leaves an id at 0; getStringArray only succeeds when the id
                // names a string-array resource, so callers must supply all four.
                int filesResId= 0;
                int titlesResId= 0;
                int descriptionsResId= 0;
                int typesResId= 0;

                String templatePlaylistId= template.id;
                Playlist playlist= null;

                filesResId= intent.getIntExtra(PLAYLIST_EXPANDER_FILES_EXTRA, 0);
                titlesResId= intent.getIntExtra(PLAYLIST_EXPANDER_TITLES_EXTRA, 0);
                descriptionsResId= intent.getIntExtra(PLAYLIST_EXPANDER_DESCRIPTIONS_EXTRA, 0);
                typesResId= intent.getIntExtra(PLAYLIST_EXPANDER_TYPES_EXTRA, 0);

                String savePlaylistFileName= intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);

                // Save only when the flag is set and the filename is not the empty string. A
                // missing filename passes this check, because "".equals(null) is false, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean savePlaylistAfterExpanding= !("".equals(savePlaylistFileName)) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);

                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                }
                else if(template != null)
                {
                    Resources resources= getResources();

                    if(resources != null)
                    {
                        // Stored in the field so that a cancel or onDestroy can stop it while
                        // expand runs.
                        expander= new Playlist.PlaylistExpander(template.id, template.name);

                        if(expander != null)
                        {
                            String[] filenames= resources.getStringArray(filesResId);
                            String[] titles= resources.getStringArray(titlesResId);
                            String[] descriptions= resources.getStringArray(descriptionsResId);
                            String[] types= resources.getStringArray(typesResId);
                            expander.artist= template.artist;
                            expander.imageUrl= template.imageUrl;
                            expander.album= template.album;
                            expander.genre= template.genre;

                            // The four arrays are handed over as parallel lists of filenames,
                            // titles, descriptions and types, and the template's artist, image,
                            // album and genre are copied onto the expander first.
                            playlist= expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancelled expansion is reported as CANCELLED_EXPANDING even when build
                // produced a playlist.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
                else if(playlist != null)
                {
                    // EXPANDED is set before AudioService is told and the broadcast goes out; a
                    // following save then moves the status to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylistExpanded(playlist);

                    if(savePlaylistAfterExpanding)
                    {
                        savePlaylist(playlist, savePlaylistFileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
            }
            else if(PLAYLIST_SAVE_ACTION.equals(action))
            {
                // Saves whatever playlist is current; if there is none, savePlaylist sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
            }
        }
    }

    /**
     * Returns a playlist only when the load completes uncancelled and the data is fresh; otherwise
     * it returns null, and the status records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist= null;

        loader= new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from the moment the request
                // started.
                long currentTimeMillis= System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAge 86400000 and a timestamp two days old, the age is
                    // 172800000, which exceeds the limit, so the status becomes STALE and null is
                    // returned. A negative age, meaning a timestamp in the future, is treated as
                    // stale as well.
                    long storedAgeMillis= currentTimeMillis - loader.timestamp;

                    if(maxAgeMillis > 0 && (storedAgeMillis < 0 || storedAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is read only after the age test passes.
                        playlist= loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field with a loader built around the playlist, which is why
            // onDestroy skips cancelling it while SAVING.
            loader= new Playlist.PlaylistLoader(playlist);

            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is persisted on each change, so getStatus reflects this instance's latest phase.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status= newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if(playlist != null)
        {
            Intent i= new Intent();
            i.setAction(PLAYLIST_LOADED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent i= new Intent();
        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i= new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if(playlist != null)
        {
            Intent i= new Intent();
            i.setAction(PLAYLIST_EXPANDED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Filename and id are added only when non-null; receivers tell the failure apart by the status
     * extra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i= new Intent();
        i.setAction(PLAYLIST_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

        if(filename != null)
        {
            i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }

        if(playlistId != null)
        {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the status is on disk before the broadcast that follows it
     * is sent.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs= getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor e= prefs.edit();

            if(e != null)
            {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }
}
