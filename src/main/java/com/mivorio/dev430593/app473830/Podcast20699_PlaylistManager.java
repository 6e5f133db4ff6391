/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts carrying the filename, playlist id or status.
 * Each step records a PlaylistStatus both in the instance field and in shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can query progress without a service
 * reference. The loaded or expanded playlist is held in the static currentPlaylist, which
 * expansion and saving read, so a load or setCurrentPlaylist must come before an expand or save. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the loader and
 * expander that the worker thread checks.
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

public class Podcast20699_PlaylistManager
extends IntentService
{
   /**
    * Broadcast actions share the package prefix so receivers can filter on them, and they are sent
    * only through LocalBroadcastManager, which delivers them to receivers in this process.
    */
   private static final String sBroadcastPrefix = Podcast20699_PlaylistManager.getActionPrefix() + "broadcast.";
   public static final String sBroadcastPlaylistLoaded = sBroadcastPrefix + "PLAYLIST_LOADED";
   public static final String sBroadcastPlaylistNotLoaded = sBroadcastPrefix + "PLAYLIST_NOT_LOADED";
   public static final String sBroadcastPlaylistSaved = sBroadcastPrefix + "PLAYLIST_SAVED";
   public static final String sBroadcastPlaylistExpanded = sBroadcastPrefix + "PLAYLIST_EXPANDED";
   public static final String sBroadcastError = sBroadcastPrefix + "ERROR";
   public static final String sExtraFilename = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
   public static final String sExtraMaxAgeMillisecs = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String sExtraStatus = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
   public static final String sExtraPlaylistId = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
   public static final String sExtraFilesResId = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
   public static final String sExtraTitlesResId = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
   public static final String sExtraDescriptionsResId = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String sExtraTrackTypesResId = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String sExtraSaveAfterExpanding = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Request actions dispatched by onHandleIntent; only LOAD has a factory method here.
    */
   private static final String sActionLoad = Podcast20699_PlaylistManager.getActionPrefix() + "action.LOAD";
   private static final String sActionExpand = Podcast20699_PlaylistManager.getActionPrefix() + "action.EXPAND";
   private static final String sActionSave = Podcast20699_PlaylistManager.getActionPrefix() + "action.SAVE";
   private static final String sActionCancel = Podcast20699_PlaylistManager.getActionPrefix() + "action.CANCEL";
   private LocalBroadcastManager broadcastManager;
   /**
    * These are volatile because onStartCommand and onDestroy use them on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so the playlist outlives each service instance and stays readable through
    * getCurrentPlaylist after the service stops.
    */
   private static Playlist currentPlaylist;
   
   public Podcast20699_PlaylistManager()
   {
      super("Podcast20699_PlaylistManager");
      // Only the in-memory status starts as UNKNOWN; the persisted value keeps whatever an earlier
      // instance wrote until the first setStatus.
      status = PlaylistStatus.UNKNOWN;
   }
   
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(sActionLoad, null, context, Podcast20699_PlaylistManager.class);
      intent.putExtra(sExtraFilename, filename);
      // A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts the
      // saved playlist however old it is; an intent without this extra falls back to 86400000 ms,
      // which is 24 hours.
      intent.putExtra(sExtraMaxAgeMillisecs, 0L);
      return intent;
   }
   
   /**
    * Returns the parsed playlist or null; on null the status already gives the reason (STALE,
    * NOT_FOUND, ERROR_LOADING, or still LOADING if the loader was cancelled), and the caller reads
    * it for the not-loaded broadcast.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before loading, so age is measured from when the request started
            // rather than when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
               long age = now - loader.timestamp;
               // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
               // age is over the limit, so the playlist is marked STALE and never read; a
               // timestamp later than now gives a negative age and is also treated as stale.
               if (maxAgeMillisecs > 0) {
                  if ((age < 0L) || (age > maxAgeMillisecs))
                  {
                     setStatus(PlaylistStatus.STALE);
                     return playlist;
                  }
               }
               playlist = loader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the playlist before the caller sends PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Reads the status persisted by setStatus, so it reflects the last step written by any
    * instance; a missing key yields UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      SharedPreferences prefs;
      prefs = contextWrapper.getSharedPreferences("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager", Context.MODE_PRIVATE);
      if ((prefs == null) || (!prefs.contains("STATUS")))
      {
         return PlaylistStatus.UNKNOWN;
      }
      // The stored value is an enum name written by persistStatus and is mapped back with valueOf.
      PlaylistStatus status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
   }
   
   public static String getActionPrefix()
   {
      return "com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager.";
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   /**
    * Serves both the SAVE action and the save after an expansion; success ends as SAVED with a
    * PLAYLIST_SAVED broadcast, while an invalid argument or an IOException ends as ERROR_SAVING
    * with an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Storing this in the shared loader field means onDestroy sees it, and it leaves the loader
      // running because status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
         return;
      }
      try
      {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
         return;
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * The field fills the STATUS extra of this instance's broadcasts and the preference copy serves
    * the static queries, so callers set the status before broadcasting to send the new value.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      persistStatus("STATUS", newStatus);
   }
   
   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(sBroadcastPlaylistSaved);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(sExtraFilename, filename);
      broadcastManager.sendBroadcast(intent);
   }
   
   private void persistStatus(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.Podcast20699.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs == null) {
         return;
      }
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit == null) {
         return;
      }
      prefsEdit.putString(key, value.name());
      // commit writes synchronously, so a getStatus call made after the following broadcast
      // already sees this value.
      prefsEdit.commit();
   }
   
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(sBroadcastError);
      intent.addCategory("android.intent.category.DEFAULT");
      // status is read here, so every caller sets the failing status before calling this.
      intent.putExtra(sExtraStatus, status.name());
      if (filename != null) {
         intent.putExtra(sExtraFilename, filename);
      }
      if (playlistId != null) {
         intent.putExtra(sExtraPlaylistId, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * isLoading and isSaving both treat EXPANDING as busy, because an expand request can end with a
    * save.
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created before any onHandleIntent call, all of which send their results through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A save in progress is allowed to finish; only a pending or running load or expansion is
      // cancelled when the service is destroyed.
      if (status != PlaylistStatus.SAVING) {
         if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null) {
         return;
      }
      String action = intent.getAction();
      if (sActionLoad.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(sExtraFilename);
         // With no max-age extra the default of one day applies, unlike createLoadIntent, which
         // passes 0.
         long maxAgeMillisecs = intent.getLongExtra(sExtraMaxAgeMillisecs, 86400000L);
         if ((filename == null) || ("".equals(filename)))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
         // A cancel that arrives during loading discards the result even if a playlist was read,
         // so the status becomes CANCELLED_LOADING and an error broadcast replaces
         // PLAYLIST_LOADED.
         if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         if (playlist != null)
         {
            Intent outBroadcast = new Intent();
            outBroadcast.setAction(sBroadcastPlaylistLoaded);
            outBroadcast.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced only on success, so a failed load keeps the earlier
            // playlist for later expand or save requests.
            currentPlaylist = playlist;
            outBroadcast.putExtra(sExtraFilename, filename);
            outBroadcast.putExtra(sExtraPlaylistId, playlist.id);
            broadcastManager.sendBroadcast(outBroadcast);
         }
         else
         {
            Intent outBroadcast = new Intent();
            outBroadcast.setAction(sBroadcastPlaylistNotLoaded);
            outBroadcast.addCategory("android.intent.category.DEFAULT");
            // The not-loaded broadcast carries the status left by loadPlaylist, such as STALE or
            // NOT_FOUND, so receivers can tell why it failed.
            outBroadcast.putExtra(sExtraStatus, status.name());
            outBroadcast.putExtra(sExtraFilename, filename);
            broadcastManager.sendBroadcast(outBroadcast);
         }
         return;
      }
      if (sActionExpand.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         // Expansion always starts from the static current playlist; the intent supplies only the
         // resource ids of four string arrays and an optional filename.
         Playlist playlistToExpand = currentPlaylist;
         if (playlistToExpand == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String playlistId = playlistToExpand.id;
         int filesResId = intent.getIntExtra(sExtraFilesResId, 0);
         int titlesResId = intent.getIntExtra(sExtraTitlesResId, 0);
         int descriptionsResId = intent.getIntExtra(sExtraDescriptionsResId, 0);
         int trackTypesResId = intent.getIntExtra(sExtraTrackTypesResId, 0);
         String filename = intent.getStringExtra(sExtraFilename);
         // Saving follows only when the flag extra is true and the filename is not empty; a
         // missing filename still passes this check and savePlaylist then rejects it with
         // ERROR_SAVING.
         boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(sExtraSaveAfterExpanding, false));
         Playlist result = null;
         // The cancelled flag is checked once before expanding; a cancel that arrives during
         // expansion shows up through expander.isCancelled below.
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
         }
         else if (playlistToExpand != null)
         {
            Resources res = getResources();
            if (res != null)
            {
               expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
               if (expander != null)
               {
                  // The four arrays are passed to expand side by side, one entry per track.
                  String[] filesArray = res.getStringArray(filesResId);
                  String[] titlesArray = res.getStringArray(titlesResId);
                  String[] descriptionsArray = res.getStringArray(descriptionsResId);
                  String[] trackTypesArray = res.getStringArray(trackTypesResId);
                  // Copying these keeps the author, link, description and image of the expanded
                  // playlist equal to those of the source playlist.
                  expander.author = playlistToExpand.author;
                  expander.link = playlistToExpand.link;
                  expander.description = playlistToExpand.description;
                  expander.imageUrl = playlistToExpand.imageUrl;
                  result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
               }
               else
               {
                  result = null;
               }
            }
         }
         if ((expander != null) && (expander.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         if (result != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the broadcast, and currentPlaylist is
            // replaced so a later SAVE writes the expanded version.
            AudioService.onPlaylistExpanded(result);
            Intent outBroadcast = new Intent();
            outBroadcast.setAction(sBroadcastPlaylistExpanded);
            outBroadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = result;
            outBroadcast.putExtra(sExtraPlaylistId, result.id);
            broadcastManager.sendBroadcast(outBroadcast);
            // The expanded broadcast is sent before saving, so receivers get PLAYLIST_EXPANDED
            // first and then PLAYLIST_SAVED or an error.
            if (saveAfterExpanding) {
               savePlaylist(result, filename);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
         return;
      }
      if (sActionSave.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         Playlist playlist = currentPlaylist;
         String filename = intent.getStringExtra(sExtraFilename);
         // If no playlist has been loaded or set, currentPlaylist is null and this ends in
         // ERROR_SAVING with an error broadcast.
         savePlaylist(playlist, filename);
         return;
      }
      // Cancellation is handled in onStartCommand.
      if (sActionCancel.equals(action)) {
         return;
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread as soon as an intent arrives, while queued intents
      // wait for the worker thread, so handling cancel here can interrupt the request in progress;
      // super still queues the cancel intent, which onHandleIntent then ignores.
      if ((intent != null) && (sActionCancel.equals(intent.getAction())))
      {
         // Once set, cancelled stays true for the rest of this service instance.
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
