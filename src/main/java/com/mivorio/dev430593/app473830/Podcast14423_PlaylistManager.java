/*
 * An IntentService that handles one queued intent at a time on its worker thread. It loads a
 * playlist from a file, saves the current playlist to a file, or expands it from string-array
 * resources, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in
 * the volatile field and in private SharedPreferences, so the static helpers can query progress
 * from any ContextWrapper. The static lastPlaylist links the actions: a successful load or
 * expansion replaces it, while save and expand read it. A cancel intent is acted on in
 * onStartCommand, on the main thread, before it would reach the queue.
 */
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

public class Podcast14423_PlaylistManager extends IntentService {
   /**
    * Reads the persisted status rather than an instance field, so the answer reflects the last
    * setStatus even from another component or after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * True from the moment a load or expand branch starts in onHandleIntent until that branch
    * writes its outcome status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Names the SharedPreferences file that holds the status; with a trailing dot it is also the
    * prefix returned by getKeyPrefix.
    */
   private static final String PLAYLIST_MANAGER = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager";
   private static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.action.CANCEL";
   private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
   /**
    * Key under which the enum constant's name is stored.
    */
   private static final String PREF_STATUS = "STATUS";

   /**
    * Changed only through setStatus, so the field and the stored preference stay in step; error
    * and not-loaded broadcasts copy its current name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   /**
    * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * nothing resets it for the life of this instance.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives the service instance and is shared with callers of getLastPlaylist and
    * setLastPlaylist.
    */
   private static Playlist lastPlaylist;
   private LocalBroadcastManager broadcastManager;

   public Podcast14423_PlaylistManager() {
      super("Podcast14423_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the freshness check in loadPlaylist, whereas an intent without this
    * extra gets a one-day limit.
    */
   static Intent buildLoadIntent(Context context, String filename) {
      Intent i = new Intent(ACTION_LOAD, null, context, Podcast14423_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
   }

   /**
    * Returns null when the file is missing, loading fails, the load is cancelled or the data is
    * stale; the status tells which. Example: with maxAge 86400000 and a loader timestamp 90000000
    * ms before now, age exceeds maxAge, so the status becomes STALE and null is returned. A
    * timestamp later than now gives a negative age, which is also treated as stale.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      loader = new PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before loading, so time spent reading the file does not count towards the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long age = now - loader.timestamp;
               if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService gets the list here, before onHandleIntent sends the loaded
                  // broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * A null list, or a null or empty filename, gives ERROR_SAVING and an error broadcast without
    * touching storage. Otherwise the list is wrapped in a new PlaylistLoader that replaces the
    * loader field, and onDestroy leaves that loader alone while the status is SAVING.
    */
   private void savePlaylist(Playlist list, String filename) {
      if (list == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         loader = new PlaylistLoader(list);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
    * PlaylistStatus constant makes valueOf throw.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS))
         status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the new status is stored before any broadcast that
            // follows and receivers calling readStatus see it.
            editor.commit();
         }
      }
   }

   private void setStatus(PlaylistStatus value) {
      status = value;
      saveStatus(PREF_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_SAVED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(i);
   }

   /**
    * Always carries the current status name; filename and playlist id are added only when
    * non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         i.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(i);
   }

   public static String getKeyPrefix() {
      return PLAYLIST_MANAGER + ".";
   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A running load is marked cancelled, but while the status is SAVING the loader is skipped, so
    * a save in progress is not marked cancelled.
    */
   @Override
   public void onDestroy() {
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = LoaderState.CANCELLED;
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra a stored playlist older than one day counts as stale;
            // buildLoadIntent sends 0 to accept any age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAge);

               // Any cancellation flag takes precedence, replacing whatever status loadPlaylist
               // set, even when a playlist was read.
               if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist == null) {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(i);
               } else if (playlist != null) {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // Updated before the broadcast, so a receiver calling getLastPlaylist gets this
                  // list.
                  lastPlaylist = playlist;
                  i.putExtra(EXTRA_FILENAME, filename);
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(i);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied once, so a concurrent setLastPlaylist cannot swap the list partway through
            // the expansion.
            Playlist original = lastPlaylist;
            if (original != null) {
               Playlist expandedList = null;
               String playlistId = original.id;
               // Each ID is passed straight to getStringArray, so callers must supply all four
               // arrays.
               int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
               // after the expanded broadcast.
               boolean saveAfterExpanding = !"".equals(filename) &&
                                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // Checked once before expansion starts; a cancel arriving later reaches the work
               // through expander.cancel.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, original.id);
                  return;
               } else if (original != null) {
                  Resources res = getResources();
                  if (res != null) {
                     // Stored in the field, so onStartCommand and onDestroy can cancel it while
                     // expand runs; the original's artist, image, album and genre are copied onto
                     // it.
                     expander = new PlaylistExpander(original.id, original.name);
                     if (expander != null) {
                        String[] audioFiles = res.getStringArray(fileResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.artist = original.artist;
                        expander.imageUrl = original.imageUrl;
                        expander.album = original.album;
                        expander.genre = original.genre;

                        expandedList = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is tested before the result, so a cancelled expansion never becomes
               // lastPlaylist.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (expandedList != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded list.
                  AudioService.onPlaylistExpanded(expandedList);
                  if (expandedList != null) {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // From here on, a later save action writes the expanded list rather than the
                     // original.
                     lastPlaylist = expandedList;
                     i.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                     broadcastManager.sendBroadcast(i);
                  }
                  // Runs after the expanded broadcast, so the status moves on from EXPANDED to
                  // SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(expandedList, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               // No current playlist to expand, so the error broadcast carries neither filename
               // nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Acts on cancel at once on the main thread; left to onHandleIntent, the cancel intent would
      // only run after the current job had finished. stopSelf leads to onDestroy, which cancels
      // again, and super still queues the intent, which onHandleIntent ignores.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null)
            loader.state = LoaderState.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
