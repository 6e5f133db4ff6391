/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a stored
 * playlist, checks its age and makes it the shared static current playlist. An EXPAND builds a new
 * playlist from the current one plus four string-array resources and can save it straight away. A
 * SAVE writes the current playlist to a file. Each step records its status in a volatile field and
 * in a private preferences file, which the static isLoading, isExpanding and isSaving helpers
 * read; CANCEL intents bypass the queue, flag the loader or expander and stop the service.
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

/**
 * Background service that loads, expands and saves playlists and broadcasts the results.
 */
public class Podcast32239_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a single service instance: LOAD and EXPAND set it, EXPAND and SAVE
     * read it, and other classes reach it through getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus also persists each value for readers outside the
     * service.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance LOAD results
     * and EXPAND requests end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields, not locals, so a CANCEL or onDestroy on the main thread can reach the loader
     * or expander that is currently working.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Created in onCreate; every result and error goes out through it as an in-app broadcast.
     */
    private LocalBroadcastManager broadcaster;

    // Name of the preferences file that stores the last status.
    private static final String PREFERENCES_NAME = "com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager";

    public Podcast32239_PlaylistManager() {
        // The name is given to the worker thread; the UNKNOWN status here is only in memory, and
        // the stored status changes on the first setStatus call.
        super("Podcast32239_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    //region [INTENTS] BUILDING INTENT OBJECTS.

    /**
     * Create an Intent to start the service to load the given filename regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Without the max-age extra, onHandleIntent would fall back to one day; this intent passes
        // 0, which loadPlaylist treats as no limit.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32239_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);   // Load no matter how old
        return intent;
    }
    //endregion

    //region [EXTRA] These are the available important EXTRA parameter names.
    public static String getPrefix() { return "com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager."; }
    /**
     * The extra keys are spelled out in full and lack the Podcast32239 segment that getPrefix
     * adds, so senders and receivers must use these constants rather than building keys from the
     * prefix.
     */
    static public final String EXTRA_FILENAME =           "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_PLAYLIST_ID =        "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS =             "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    static public final String EXTRA_FILES_RES_ID =       "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID =      "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_MAX_AGE_MILLISECS =  "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //endregion

    //region [ACTION] These are the available important ACTION names.
    static public final String ACTION_LOAD =              getPrefix() + "action.LOAD";
    static public final String ACTION_EXPAND =            getPrefix() + "action.EXPAND";
    /**
     * CANCEL is handled at once in onStartCommand; LOAD, EXPAND and SAVE are queued for
     * onHandleIntent.
     */
    static public final String ACTION_CANCEL =            getPrefix() + "action.CANCEL";
    static public final String ACTION_SAVE =              getPrefix() + "action.SAVE";
    //endregion

    //region [BROADCAST] These are the available important BROADCAST names.
    static public final String BROADCAST_ERROR =          getPrefix() + "broadcast.ERROR";
    /**
     * Written out in full, but equal to getPrefix() followed by "broadcast.PLAYLIST_LOADED", like
     * its neighbours.
     */
    static public final String BROADCAST_PLAYLIST_LOADED ="com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED =    getPrefix() + "broadcast.PLAYLIST_SAVED";
    //endregion

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus last persisted, so callers can check progress without
     * reaching the service; with no stored value it returns UNKNOWN, and a stored string that is
     * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Attempt to retrieve the preferences for this service.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an EXPAND intent can
        // end by saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every branch of onHandleIntent ends in a
        // broadcast through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a loader that is still working unless a save is in progress,
        // and stop an expander that is still working.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The loader is stopped by setting its state directly; its isCancelled result is what
            // onHandleIntent checks afterwards.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled right away instead of being queued,
        // even while things are still loading or being saved.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Volatile, so the worker thread sees it at its next check in onHandleIntent.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and so also queued; onHandleIntent has no
        // branch for it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts so isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 24*60*60*1000 = 86,400,000 ms, one day, which fits in
                // an int before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (xmlFilename != null && !"".equals(xmlFilename)) {
                    final Playlist playlist = loadPlaylist(xmlFilename, maxAgeMillisecs);
                    // Abort if things are no longer running
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation is checked only after loadPlaylist returns;
                        // playlistExpander may still hold the expander from an earlier EXPAND, and
                        // its cancelled state also aborts this load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(xmlFilename, null);
                        return;
                    }

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get this playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(xmlFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expand works on one playlist even if the static
                // field is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Store ID for later use.
                    final String playlistID = playlist.id;

                    // All four ids must name string-array resources; a missing extra arrives as 0
                    // and goes straight to getStringArray in expandPlaylist.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, so with the
                    // flag set savePlaylist then receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("").equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist newPlaylist;
                    // A CANCEL that arrived before this intent ran stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        newPlaylist = expandPlaylist(playlist, filesResID, titlesResID, descriptionsResID, trackTypesResID);
                    }

                    // Abort if things are no longer running
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Caught after expandPlaylist returns, when the expander was cancelled
                        // while it worked.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (newPlaylist != null) {
                        // AudioService is told about the new playlist before the EXPANDED
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Replace the current playlist with the expanded one, ready for the next step (save).
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread, so status goes EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING, and the save broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                    // without one the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Uses whatever the static current playlist holds; savePlaylist handles a null
                // playlist or filename by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, outputFilename);
            }
        }
    }

    /**
     * Returns null unless the load finished uncancelled, without error, and within
     * maxAgeMillisecs. The status ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING, or unchanged
     * after a cancel.
     */
    private Playlist loadPlaylist(final String xmlFilename, final long maxAgeMillisecs) {
        Playlist output = null;

        // A new loader per call, kept in the field so CANCEL and onDestroy can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the age is measured from when loading began.
                long startLoadingTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, xmlFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age of the stored copy: with a start of 10,000,000 and a stored timestamp of
                    // 9,000,000 the age is 1,000,000 ms, within the 86,400,000 default, so the
                    // result is FRESH; a timestamp later than the start gives a negative age and
                    // counts as STALE unless the limit is 0 or below.
                    final long timeToLoadMillisecs = startLoadingTimeMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (timeToLoadMillisecs >= 0 && timeToLoadMillisecs <= maxAgeMillisecs)) {
                        // Generate the playlist object from newly loaded fields
                        output = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this returns, so before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(output);
                    } else {
                        // The stored copy is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    // Only failures that were not cancels set ERROR_LOADING; after a cancel the
                    // status stays LOADING and onHandleIntent sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // Must be caught before IOException, its superclass, to report NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return output;
    }

    private Playlist expandPlaylist(final Playlist playlist, int filesArgumentID, int titlesArgumentID,
                                    int descriptionsArgumentID, int tracktypesArgumentID) {
        final Resources resources = getResources();
        if (resources != null) {
            // Kept in the field so CANCEL and onDestroy can cancel it while it works.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (playlistExpander != null) {
                // This fetches the arrays from resource xml file.
                final String[] filesArgument = resources.getStringArray(filesArgumentID);
                final String[] titlesArgument = resources.getStringArray(titlesArgumentID);
                final String[] descriptionsArgument = resources.getStringArray(descriptionsArgumentID);
                final String[] tracktypesArgument = resources.getStringArray(tracktypesArgumentID);

                final Playlist.PlaylistExpander expander = playlistExpander;
                // The expanded playlist keeps the source playlist's category, genre, album and
                // artist.
                expander.category = playlist.category;
                expander.genre = playlist.genre;
                expander.album = playlist.album;
                expander.artist = playlist.artist;
                // Returns the built playlist; null comes back only when there are no resources.
                return expander.expand(filesArgument, titlesArgument, descriptionsArgument, tracktypesArgument)
                        .build();
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field; while the status is SAVING, onDestroy
            // leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below; an IOException falls through to it.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change goes both to the field, which broadcasts read, and to preferences, which
     * readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String statusKey, PlaylistStatus status) {
        // Attempt to retrieve the preferences for this service.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step starts.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed or was cancelled; filename and id
        // are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
