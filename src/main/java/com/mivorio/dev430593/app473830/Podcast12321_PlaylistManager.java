package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev430593.app473830.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app473830.Playlist.PlaylistLoader;
import com.mivorio.dev430593.app473830.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Loads, expands and saves a playlist in the background and notifies other
 * components by local broadcasts. The last loaded or expanded playlist is kept
 * in a static field.
 */
public class Podcast12321_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent, so
     * it is volatile. Nothing in this class resets it, so after a CANCEL it stays true for the
     * life of this service instance.
     */
    private volatile boolean cancelled;  // true once a cancel has been requested
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with getPlaylist and setPlaylist.
     * This class replaces it only after a successful load or expand.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Podcast12321_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Podcast12321_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent falls
        // back to 86400000 ms (24 h).
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.LOAD", null,
                context, Podcast12321_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from file.
     *
     * @param filename  name of file the playlist is loaded from
     * @param maxAgeMillis  maximum age of playlist that will be accepted -
     *                      negative or zero means it can be of any age,
     *                      positive means it is rejected if it is older than
     *                      this many milliseconds or dated in the future
     *
     * @return null, if it was not possible to load the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // load the playlist
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failure is reported as ERROR_LOADING here; a cancel is left for onHandleIntent.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long then = loader.timestamp;

            // check that it is not too old
            long age = now - then;
            // Example: max 86400000, now 100000000, timestamp 10000000 gives age 90000000, so
            // STALE. A timestamp in the future gives a negative age and is also STALE.
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);

                return playlist;
            }

            // build the playlist from the loaded data
            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in lastPlaylist
            // and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // This must be caught before IOException, its superclass, or it would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the current status from preferences (it may have been set in
     * another thread).
     *
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preferences file as writeStatus.
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix of the names used by this service.
     *
     * @return the prefix for this service
     */
    public static String getPreferencesName() {
        // Ends with a dot, so it is a prefix and not the preferences file name used by readStatus
        // and writeStatus.
        String preferencesName = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.";

        return preferencesName;
    }

    /**
     * Sets the last playlist.
     *
     * @param playlist the playlist
     */
    static void setPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the playlist to file and notifies listeners of the result.
     *
     * @param playlist  playlist to be saved locally
     * @param filename  name of file where playlist should be saved locally;
     *                  null or empty is an error
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is still passed on; broadcastError then omits the FILENAME extra.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field so a CANCEL reaches the saving loader. onDestroy leaves it
        // uncancelled while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status to the given value.
     *
     * @param status  new value
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. Preferences make it visible to
        // readStatus callers.
        this.status = status;

        writeStatus("STATUS", status);
    }

    /**
     * Notifies listeners that the playlist has been saved successfully.
     *
     * @param filename  name of file the playlist was saved to
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the named preference with the given value (overwriting
     * any existing value).
     *
     * @param name  name of the preference to be saved
     * @param value new value
     */
    private void writeStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Notifies listeners that the playlist could not be loaded, expanded or saved.
     *
     * @param filename      name of file the playlist was loaded/saved from, or null
     * @param playlistId    unique ID of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so setStatus must be called before this. Every caller in this
        // class does so.
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the last playlist that was loaded or expanded.
     *
     * @return the playlist, null if no playlist is loaded at present
     */
    static Playlist getPlaylist() {
        return lastPlaylist;
    }

    /**
     * Checks if the playlist is being expanded.
     *
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is loading or being expanded.
     *
     * @return true if loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the playlist is saving or being expanded.
     *
     * @return true if saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) ||  (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so the broadcast methods always
        // have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any unfinished work
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.LOAD".equals(action)) {
            // load the playlist from the given file
            setStatus(PlaylistStatus.LOADING);

            // start with the indicated file
            String indicatedFilename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms (24 h) when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            Playlist playlist = null;
            if (indicatedFilename != null && !"".equals(indicatedFilename)) {
                playlist = loadPlaylist(indicatedFilename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(indicatedFilename, null);

                return;
            }

            // The expander check also catches a cancel left over from an earlier EXPAND on this
            // instance. A cancel is reported as ERROR, not PLAYLIST_NOT_LOADED.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                // loading was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(indicatedFilename, null);

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // notify listeners that the playlist has been loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set only on success. A failed load keeps the previous playlist.
                    lastPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", indicatedFilename);
                    broadcast.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", indicatedFilename);

                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.EXPAND".equals(action)) {
            // expand the last playlist that was successfully loaded
            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so a setPlaylist call during the expansion does not change the input.
            Playlist oldPlaylist = lastPlaylist;
            if (oldPlaylist != null) {
                String playlistId = oldPlaylist.id;
                // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // check that nothing has intervened
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    // expand the loaded playlist using the resource arrays
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            // construct the lists of expanded tracks
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = oldPlaylist.description;
                            expander.link = oldPlaylist.link;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passed the expanded playlist, before lastPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // notify listeners that the playlist has been expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the EXPANDED broadcast, so the status goes EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.SAVE".equals(action)) {
            // save the playlist to file
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever lastPlaylist holds. If it is null, the result is ERROR_SAVING.
            Playlist playlist = lastPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, so CANCEL acts at once
        // instead of waiting behind queued intents.
        if ((intent != null) && ("com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // CANCEL is still handed to super, so it also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
