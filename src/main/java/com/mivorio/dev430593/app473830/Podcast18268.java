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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as the item, context menu and adapter
 * listener for PlaylistAdapter, which updateList constructs with this activity passed three times.
 */
public class Podcast18268 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
   /**
    * Static, so it is shared by every instance of this screen. It is read only in
    * onCreateItemContextMenu, where it decides whether the download and download-and-play entries
    * (groups 12 and 11) are offered.
    */
   private static boolean downloadEnabled;

   /**
    * Shared helper that isParentReachable consults with the key "material".
    */
   private static ParentChecker activityHelper = new ParentChecker();

   /**
    * The ringtone request waiting for a permission round trip: 1 ringtone, 2 notification sound, 3
    * alarm sound, -1 none. The same number serves as the runtime permission request code, so
    * onRequestPermissionsResult can map its switch cases straight back to a ringtone type.
    */
   private int pendingRequestType = -1;
   /**
    * Playlist index that the pending request applies to, or -1. It is kept in a field because the
    * permission and settings callbacks receive only request codes.
    */
   private int pendingRequestTrack = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One toast reused by setRepeatMode, so repeated taps on the repeat indicator replace its text
    * instead of queueing several toasts.
    */
   private Toast toast = null;
   private int defaultFlags = -536870913;
   private int defaultFlagsAlt = -536870913;
   /**
    * Becomes true once onServiceConnected has run. serviceBindRequested is set as soon as
    * bindService is called, so onStart does not bind a second time while a connection is pending,
    * and onStop unbinds when either flag is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   private AudioService audioService;
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * The same pair of flags for the cache service connection, following the same rules as
    * serviceBound and serviceBindRequested.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver audioCacheReceiver;

   /**
    * These flags gate context menu groups 1, 2, 3 and 4 in onContextItemSelected. shareEnabled
    * also decides whether onCreateItemContextMenu adds the share entry, and shareMenuVisible
    * decides whether the toolbar keeps its share item.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotificationSound = false;
   private boolean canSetAlarmSound = false;
   private boolean shareEnabled = false;
   private boolean shareMenuVisible = false;

   /**
    * Flipped by blinkTimer on each tick, so the current time label alternates between visible and
    * invisible.
    */
   private boolean blinkVisible = false;

   /**
    * Created on the thread that constructs the activity, so posted runnables run on the main
    * thread; task callbacks use it to swap dialogs.
    */
   private final Handler uiHandler = new Handler();

   /**
    * At most one sync task is kept. startCacheSync cancels the previous task before starting
    * another, and onStop cancels and drops it.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Inflated in onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll position.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the description in the info dialog. It is reset to 0 for each new lookup,
    * restored from the saved state and applied in onPrepareDialog after layout.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in the info dialog. fillTrackInfo or onMetadataLoaded fill them,
    * onSaveInstanceState stores them and onCreate reads them back, so a dialog restored after
    * rotation shows the same content without a new lookup.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Last error text shown in the track title view, saved and restored so it survives recreation.
    */
   private String statusText;

   /**
    * Item whose info lookup is running or about to start, or null. It is saved as a parcelable, so
    * after recreation the progress dialog's prepare step can restart the lookup for the same item.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running lookup task. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed.
    */
   MetadataTask trackInfoTask;
   /**
    * URI of the last live stream whose status lookup returned null or ShoutcastInfo.empty().
    * isNewBadHtml is false for that URI, so a second info request for it shows empty info at once
    * instead of querying the server again.
    */
   volatile String lastBadHtml;
   /**
    * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
    * it once it finds the refresh item.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
    * across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while info dialog 2 is meant to be visible. Its OK button and cancel listener clear it,
    * and it is saved in the instance state.
    */
   boolean showingTrackInfo;
   /**
    * Whether the track list goes through the playlist manager rather than being built straight
    * from resources. It decides whether onStop saves and whether onRestart reloads.
    */
   private boolean playlistExpandable;
   private boolean configRetained;
   /**
    * When true, the first track is played once both the playlist and the audio service are ready.
    * onCreate resets it, and updateList or onServiceConnected clears it after deciding.
    */
   private boolean autoPlayPending;
   private int displayRotation = -1;

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of updateList
    * and onServiceConnected finds the playlist and the service both ready acts on it, then resets
    * it to -1 so the track plays only once.
    */
   private int autoPlayTrack = -1;
   /**
    * The playlist this screen shows. It is replaced by each loaded or expanded playlist, and on
    * connect by the service's own instance when the two are the same playlist, so both sides share
    * one current index and state.
    */
   private Playlist playlist;
   private CacheSnapshot cacheItemList;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;

   /**
    * Resolved in onCreate while still -1. The activity's name is used as the fallback share text
    * when a track yields no description.
    */
   int activityId = -1;
   /**
    * Title text colour reported by onToolbarSwatchReady; a reported -1 leaves the previous value.
    */
   private int toolbarColor;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The toolbar refresh item, or null while the menu is not built or has no refresh entry. The
    * spinner methods check it before expanding or collapsing its action view.
    */
   private MenuItem refreshMenuItem;

   /**
    * Wraps createPlayIntent in a PendingIntent that starts the audio service. With flags 0 the
    * platform returns an existing PendingIntent whenever the request code and the intent match,
    * ignoring extras, so callers pass a fresh code from RequestCodes.next() to keep each track's
    * index and title.
    */
   static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
     final Intent serviceIntent = createPlayIntent(context, playlist, trackIndex, title);

     return PendingIntent.getService(context, requestCode, serviceIntent, 0);
   }

   /**
    * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
    * playlist id when a playlist is given, the manager's action prefix, the title only when
    * non-empty, and a PendingIntent that starts the manager's load of Podcast18268_playlist.json.
    */
   private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
     final Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);

     serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
     serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

     if (playlist != null) {
       serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
     }

     serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast18268_PlaylistManager.getActionPrefix());

     // An empty title is left out entirely, so the service sees no TITLE extra rather than an
     // empty string.
     if (title != null && !title.isEmpty()) {
       serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
     }

     final Intent playlistLoadIntent = Podcast18268_PlaylistManager.createLoadIntent(context, "Podcast18268_playlist.json");
     // A fresh request code keeps this load PendingIntent apart from any other PendingIntent made
     // from an equal manager intent.
     final PendingIntent pendingPlaylistIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);

     serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

     return serviceIntent;
   }

   /**
    * Builds the share text "title (album, artist, date) uri", leaving out any empty parts. For
    * example, title "Ep 1", album "Show" and no artist or date give "Ep 1 (Show) uri". Without a
    * title only the URI is used; with neither, the result is empty.
    */
   private String buildTrackDescription(final AudioItem audioItem) {
     String result = "";

     if (audioItem != null) {
       String title = audioItem.title;

       if (title != null && title.length() > 0) {
         final String album = audioItem.album;
         final String artist = audioItem.artist;
         final String year = audioItem.date;
         final boolean hasAlbum = album != null && album.length() > 0;
         final boolean hasArtist = artist != null && artist.length() > 0;
         final boolean hasYear = year != null && year.length() > 0;

         // Example: title "Ep 1" with no album, artist "Ann" and a date gives "Ep 1 (Ann,
         // <date>)", followed by a space and the URI. The date is formatted by DateUtils with the
         // month abbreviated, in the device locale.
         if (hasAlbum || hasArtist || hasYear) {
           title += " (";

           if (hasAlbum) {
             title += album;

             if (hasArtist) {
               title += ", " + artist;
             }

             if (hasYear) {
               final Date date = DateParser.parse(year);

               title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
             }
           } else if (hasArtist) {
             title += artist;

             if (hasYear) {
               final Date date = DateParser.parse(year);

               title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
             }
           } else if (hasYear) {
             final Date date = DateParser.parse(year);

             title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
           }

           title += ")";
         }

         if (title.length() > 0) {
           title += " ";
         }

         title += audioItem.uri;

         result = title;
       } else {
         title = audioItem.uri;

         if (title != null && title.length() > 0) {
           result = title;
         }
       }
     }

     // A non-empty text is wrapped in the listening_to string; an empty one stays empty.
     result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

     return result;
   }

   /**
    * Second step of setting a sound, reached once write-settings is settled. It records the
    * request. Without the storage permission it either shows a rationale dialog whose OK button
    * asks for the permission, or asks at once, using the request type as request code. With the
    * permission it applies the sound immediately and clears the pending request.
    */
   private void requestStoragePermissionAndSet(final int requestType, final int trackIndex) {
     pendingRequestType = requestType;
     pendingRequestTrack = trackIndex;

     if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
       if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         showConfirmDialog(
             getString(R.string.file_save_permission_request),
             new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                 switch (which) {
                   case DialogInterface.BUTTON_POSITIVE:
                     // The field still holds the request type here and serves as the request code
                     // that onRequestPermissionsResult switches on.
                     ActivityCompat.requestPermissions(Podcast18268.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                     break;

                   case DialogInterface.BUTTON_NEGATIVE:
                   default:
                     // Cancel or any other button drops the pending request, so a later callback
                     // cannot apply it.
                     pendingRequestType = -1;
                     pendingRequestTrack = -1;
                     break;
                 }
               }
             },
             new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialog) {
                 pendingRequestType = -1;
                 pendingRequestTrack = -1;
               }
             }
         );
       } else {
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
       }
     } else {
       // Types other than 1, 2 and 3 do nothing here but still clear the pending request below.
       switch (requestType) {
         case 1:
           setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
           break;

         case 2:
           setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
           break;

         case 3:
           setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
           break;
       }

       pendingRequestType = -1;
       pendingRequestTrack = -1;
     }
   }

   /**
    * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as
    * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast; the second makes the receiver start a full refresh.
    */
   private void loadPlaylist(final long maxAgeMillis) {
     final Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.action.LOAD", null, this, Podcast18268_PlaylistManager.class);

     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18268_playlist.json");
     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
     startService(intent);
   }

   /**
    * Completion path of a live stream status lookup, called from the StreamInfoTask listener. It
    * forgets the task and the item at once, then on the main thread replaces progress dialog 3
    * with info dialog 2 filled from the result.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
     trackInfoTask = null;
     pendingTrackInfoItem = null;

     if (uiHandler != null) {
       uiHandler.post(new Runnable() {
         @Override
         public void run() {
           // removeDialog discards the managed progress dialog rather than only hiding it, so the
           // platform does not restore it later.
           removeDialog(3);

           fillTrackInfo(item, result);

           trackInfoScrollY = 0;
           showingTrackInfo = true;

           showDialog(2);

           // Example: a live stream at URI U answers with null or ShoutcastInfo.empty(). U becomes
           // lastBadHtml, and the next info request for U skips the network lookup in
           // onPrepareDialog. As in fillTrackInfo, the comparison with empty() is by reference.
           if (item.type.isLiveStream() && isNewBadHtml(item.uri) && (result == null || result == ShoutcastInfo.empty())) {
             lastBadHtml = item.uri;
           }
         }
       });
     }
   }

   // Fills the track info dialog fields from the item and, for streams, the server status.
   private void fillTrackInfo(final AudioItem item, final ShoutcastInfo result) {
     String shoutcastInfo;

     // The result is compared by reference against ShoutcastInfo.empty(). For example, a song
     // title "X" gives the item title, two line separators, then "X". A status of 0 shows offline.
     if (result != null && result != ShoutcastInfo.empty()) {
       final String lineSeparator = System.getProperty("line.separator");

       trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title);

       shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
           + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
           + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
           + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
           + getString(R.string.metadata_bitrate, result.bitrate);
     } else {
       trackInfoTitle = item.title;
       shoutcastInfo = "";
     }

     // Artist, album and year are always emptied here, so onPrepareDialog hides their sections;
     // the description still comes from the item.
     trackInfoShoutcast = shoutcastInfo;
     trackInfoArtist = "";
     trackInfoAlbum = "";
     trackInfoYear = "";
     trackInfoDescription = item.description;
   }

   /**
    * Applies a repeat mode to the service, then the playlist, then the stored preference.
    * PlaylistManagerReceiver reads the stored REPEAT_MODE name back and applies it to every newly
    * loaded playlist, so the choice survives reloads. A null or empty description shows no toast,
    * which is what the options menu path passes.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String description) {
     if (audioService != null) {
       audioService.setRepeatMode(repeatMode);
     }

     if (playlist != null) {
       playlist.repeatMode = repeatMode;
     }

     // The same preference file and key that PlaylistManagerReceiver reads. commit writes
     // synchronously before returning.
     final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);

     if (preferences != null) {
       final SharedPreferences.Editor editor = preferences.edit();

       if (editor != null) {
         editor.putString("REPEAT_MODE", repeatMode.name());
         editor.commit();
       }
     }

     if (description != null && description.length() > 0) {
       if (description != null && description.length() > 0) {
         if (toast == null) {
           toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
           toast.setText(description);
           toast.show();
         }
       }
     }
   }

   /**
    * One click listener serves both buttons, so listeners switch on which. Dismissing with back or
    * an outside touch goes to the separate cancel listener instead.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
     final AlertDialog.Builder builder = new AlertDialog.Builder(this);

     builder.setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * True for any non-null URI other than lastBadHtml. A null URI never counts as new, so it takes
    * the no-lookup path.
    */
   private boolean isNewBadHtml(final String title) {
     return title != null && !title.equals(lastBadHtml);
   }

   /**
    * Checks the disk on each call: the cache service must be present, the name non-empty, and a
    * file must exist at the service's path. The background sync calls it for each entry.
    */
   private boolean isCachedFileAvailable(final AudioCacheService audioCacheService, final String fileName) {
     return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Shows a prompt whose OK button opens the system screen that allows changing system settings,
    * for this package, with request code 50. On return, onActivityResult checks again and, when
    * allowed, continues into the storage permission step with the stored request; any other
    * outcome clears it.
    */
   private void requestWriteSettingsAndSet(final int requestType, final int trackIndex) {
     pendingRequestType = requestType;
     pendingRequestTrack = trackIndex;

     showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
           @Override
           public void onClick(final DialogInterface dialog, final int which) {
             switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                 final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                 intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                 startActivityForResult(intent, 50);
                 break;
               }

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                 pendingRequestType = -1;
                 pendingRequestTrack = -1;
                 break;
             }
           }
         },
         new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(final DialogInterface dialog) {
             pendingRequestType = -1;
             pendingRequestTrack = -1;
           }
         }
     );
   }

   // Hands the new playlist to the audio service, keeping the service's current track where possible.
   private void syncServicePlaylist(final Playlist newPlaylist) {
     if (audioService != null && newPlaylist != null) {
       final Playlist oldPlaylist = audioService.getPlaylist();

       if (oldPlaylist != null) {
         Playlist.isLoggingEnabled();

         // oldPlaylist is compared with the field, which callers have already set to newPlaylist.
         // When the service holds a different object that is also a different playlist, the method
         // returns without touching the service, so playback of another playlist is left alone.
         if (!oldPlaylist.equals(playlist)) {
           if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
             return;
           }

           // The old index is kept only if it still points at the service's current item.
           // Otherwise the current item is looked up in the new playlist, first by item and then
           // by URI. Example: found at 5 gives index 5; found nowhere gives -1, which fails
           // isValidIndex, so the new playlist keeps its own current index.
           int trackIndex = oldPlaylist.getCurrentIndex();

           if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
             final AudioItem currentItem = audioService.getCurrentItem();

             if (currentItem != null) {
               trackIndex = newPlaylist.indexOf(currentItem);

               if (trackIndex == -1) {
                 // If we still don't have the index, let's try the alternative way...
                 trackIndex = newPlaylist.indexOfUri(currentItem.uri);
               }
             } else {
               trackIndex = -1;
             }
           }

           if (newPlaylist.isValidIndex(trackIndex)) {
             newPlaylist.setCurrentIndex(trackIndex);
           }
         }

         // The service's playback state is copied, so the list can show it for the new playlist
         // object.
         newPlaylist.state = audioService.getState();
       }

       // Also reached when the service had no playlist, so a fresh service receives the new one
       // directly.
       audioService.setPlaylist(newPlaylist);
       audioService.playerType = 2;
     }
   }

   /**
    * Looks the view up lazily, because playTrack and onStop drop the cached reference. The text is
    * kept in statusText either way, for saving.
    */
   private void setStatusText(final String text) {
     statusText = text;

     if (trackTitleView == null) {
       trackTitleView = (TextView)findViewById(R.id.track_title);
     }

     if (trackTitleView != null) {
       trackTitleView.setText(text);
     }
   }

   /**
    * Starts playback of one track. It moves the playlist's current index, takes the item from the
    * adapter, hands the playlist to the service and sends its play action with the index. Nothing
    * is sent when the adapter has no item at that index or the service is not connected.
    */
   private void playTrack(final int trackIndex) {
     if (playlist != null) {
       playlist.setCurrentIndex(trackIndex);
     }

     final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
     final AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;

     if (selectedItem != null) {
       if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);

         final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);

         if (audioCacheService != null) {
           // A non-negative stored progress is sent as SEEK_TO, so a partly heard episode resumes
           // where it stopped; a negative value sends no seek. The rewind menu entry resets this
           // progress to 0.
           final int progress = audioCacheService.getProgress(selectedItem.uri);

           if (progress >= 0) {
             serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
           }
         }

         startService(serviceIntent);

         // Makes setStatusText look the title view up again after playback starts.
         trackTitleView = null;

         if (!serviceBound) {
           serviceBindRequested = true;
           bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
       }
     }
   }

   /**
    * Checks the request step by step and shows a specific toast at the first failure. It needs
    * external storage mounted, a playlist, a valid index, an item that is not a live stream and,
    * for TYPE_RINGTONE only, a device with a phone radio. On success SetRingtoneService receives
    * the item, the playlist folder and the type.
    */
   private void setAsRingtoneOfType(final int trackIndex, final int type) {
     if (isExternalStorageMounted()) {
       if (playlist != null) {
         final AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

         if (selectedItem != null) {
           if (!selectedItem.type.isLiveStream()) {
             // Notification and alarm sounds are allowed on devices without telephony; only the
             // ringtone type needs a phone.
             if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
               final Intent serviceIntent = new Intent(this, SetRingtoneService.class);

               serviceIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", selectedItem);
               serviceIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               serviceIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
               startService(serviceIntent);
             } else {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
             }
           } else {
             Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
           }
         } else {
           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
       } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
       }
     } else {
       Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
     }
   }

   /**
    * Maps the three RingtoneManager types to their labels for toast texts. Any other value throws
    * IllegalArgumentException, so callers must pass one of these three types.
    */
   private String getRingtoneTypeName(final int ringtoneType) {
     int stringId = 0;

     switch (ringtoneType) {
       case RingtoneManager.TYPE_RINGTONE:
         stringId = R.string.ringtone;
         break;

       case RingtoneManager.TYPE_NOTIFICATION:
         stringId = R.string.notification_sound;
         break;

       case RingtoneManager.TYPE_ALARM:
         stringId = R.string.alarm_sound;
         break;

       default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
     }

     return getString(stringId);
   }

   /**
    * Lower-cases the type name and appends a suffix, giving "podcast_event".
    */
   private static String getAnalyticsEventName() {
     final String eventName = ("Podcast").toLowerCase() + "_event";

     return eventName;
   }

   /**
    * Starts a full rebuild of the playlist from resources. It stores a skeleton in the manager's
    * static slot (name, manual source, current play order, repeat OFF, episode screen class), then
    * starts the EXPAND intent with the resource arrays. The manager saves after expanding and
    * replies PLAYLIST_EXPANDED or ERROR; both stop this spinner, ERROR only for ERROR_EXPANDING.
    */
   private void refreshPlaylist() {
     final Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18268_PlaylistManager.class);
     final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

     expander.name = "Podcast18268/podcast_playlist_14";
     expander.source = Playlist.PlaylistSource.MANUAL;
     expander.shuffleMode = getPlayOrder();
     expander.repeatMode = Playlist.RepeatMode.OFF;
     expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18268_Episode";
     Podcast18268_PlaylistManager.setPlaylist(expander.build());
     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18268_track_files);
     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18268_track_titles);
     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18268_track_descriptions);
     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18268_track_types);
     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18268_playlist.json");
     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
     startService(intent);

     startRefreshAnimation();
   }

   /**
    * Attaches or updates the adapter, restores the saved scroll position, then settles auto-play.
    * With no adapter set it creates one; otherwise it swaps in the current playlist and, when
    * bound, the cache service. Auto-play is decided only once both the playlist and the service
    * exist; until then autoPlayTrack stays set for onServiceConnected.
    */
   private void updateList() {
     if (recyclerView == null) { return; }

     if (recyclerView.getAdapter() == null) {
       final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast18268);

       recyclerView.setAdapter(adapter);
     } else if (recyclerView.getAdapter() != null) {
       final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

       if (adapter != null) {
         adapter.setPlaylist(playlist);

         if (audioCacheService != null) {
           adapter.setCache(audioCacheService);
         }
       }
     }

     restoreListScroll();

     if (playlist != null && audioService != null) {
       // An explicit track index wins over autoPlayPending. Because && binds tighter than ||, the
       // condition means stopped, or paused on a different playlist. Example: a service paused on
       // this same playlist means no play, yet autoPlayTrack is still reset to -1.
       if (autoPlayTrack >= 0) {
         final boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

         if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
           playTrack(autoPlayTrack);
         }

         autoPlayTrack = -1;
       } else if (autoPlayPending) {
         final boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

         if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
           playTrack(0);
         }
       } else {
         // With nothing pending there is nothing to clear, so the method ends here.
         return;
       }

       autoPlayPending = false;
     }
   }

   /**
    * Takes the play order from the playlist, else from the service, else SEQUENTIAL when neither
    * exists.
    */
   private Playlist.ShuffleMode getPlayOrder() {
     Playlist.ShuffleMode shuffleMode = null;

     if (shuffleMode == null)
     {
       if (playlist != null)
       {
         shuffleMode = playlist.shuffleMode;
       }
       else if (audioService != null)
       {
         shuffleMode = audioService.getShuffleMode();
       }
       else
       {
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
       }
     }

     return shuffleMode;
   }

   /**
    * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
    * list to that row.
    */
   private void restoreListScroll() {
     final SharedPreferences preferences = getPreferences(0);

     if (preferences != null) {
       final int index = preferences.getInt("listIndex", 0);

       if (layoutManager != null) {
         layoutManager.scrollToPosition(index);
       }
     }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
    * state name and current index. It runs from onPause and before a refresh, so the list comes
    * back to the same row.
    */
   private void saveListState() {
     if (layoutManager != null) {
       final int fullyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
       final int index = fullyVisibleItemPosition == -1 ? 0 : fullyVisibleItemPosition;
       final SharedPreferences preferences = getPreferences(0);

       if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
           editor.putInt("listIndex", index);

           if (playlist != null) {
             editor.putString("playerState", playlist.state.name());
             editor.putInt("currentTrack", playlist.getCurrentIndex());
           }

           editor.commit();
         }
       }
     }
   }

   /**
    * True when the service is connected and plays the same playlist as this screen. The receivers
    * and the prev/next buttons use it to choose between service commands and local cursor moves.
    */
   private boolean isPlayingPlaylist() {
     return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before API 23 there is no runtime check, so true is returned; from API 23 the answer comes
    * from Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
     boolean canWriteSettings = true;

     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
       canWriteSettings = Settings.System.canWrite(this);
     }

     return canWriteSettings;
   }

   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE marks a device
    * without one.
    */
   private boolean hasCellularPhone() {
     final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

     return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
     return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Expands the refresh item's action view as a spinner. If the menu is not built yet, the
    * request is recorded and onCreateOptionsMenu starts the spinner when the item appears.
    */
   private void startRefreshAnimation() {
     if (refreshMenuItem != null) {
       android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
       startProgressWhenReady = false;
     } else {
       startProgressWhenReady = true;
     }
   }

   /**
    * Collapses the spinner when the item exists and drops any deferred start, so a later menu
    * build does not show the spinner again.
    */
   private void stopRefreshAnimation() {
     if (refreshMenuItem != null) {
       android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
     }

     startProgressWhenReady = false;
   }

   /**
    * Publishes the current playlist through the manager's static slot, then starts SAVE for the
    * playlist file. The PLAYLIST_SAVED reply needs no handling here.
    */
   private void savePlaylist() {
     final Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.action.SAVE", null, this, Podcast18268_PlaylistManager.class);

     intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18268_playlist.json");
     Podcast18268_PlaylistManager.setPlaylist(playlist);
     startService(intent);
   }

   /**
    * cancel(true) may interrupt the old task's thread. A cancelled AsyncTask reports through
    * onCancelled rather than onPostExecute, so only the newest sync can refresh the list.
    */
   private void startCacheSync() {
     if (cacheSyncTask != null) {
       cacheSyncTask.cancel(true);
     }
     cacheSyncTask = new CacheSyncTask();

     if (cacheSyncTask != null) {
       cacheSyncTask.execute();
     }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(final Context context, final Intent intent) {
       final String intentAction = intent.getAction();

       if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
       } else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(intentAction)) {
       }
     }
   }

   /**
    * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist with the
    * saved repeat mode and the current play order, sync it into the service and refresh the list;
    * LOADED also saves it back. NOT_LOADED starts a full refresh. ERROR stops the spinner only for
    * ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(final Context context, final Intent intent) {
       final String intentAction = intent.getAction();
       final boolean isLoading = "com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction);

       if (isLoading) {
         // Computed before the playlist field is replaced, so it compares against the playlist
         // shown so far. It is true when the service has no playlist or plays that one.
         final boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
         // "OFF" is used when nothing is stored. A stored name that is not a RepeatMode constant
         // makes valueOf throw IllegalArgumentException.
         final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
         // Read before the field is replaced, so the previous playlist's order carries over. On
         // the first load, with no playlist yet, the order comes from the service or defaults to
         // SEQUENTIAL.
         final Playlist.ShuffleMode shuffleMode = getPlayOrder();
         final Playlist newPlaylist = Podcast18268_PlaylistManager.getPlaylist();

         if (newPlaylist != null) {
           playlist = newPlaylist;
           playlist.repeatMode = repeatMode;
           playlist.shuffleMode = shuffleMode;

           syncServicePlaylist(playlist);

           updateList();
           savePlaylist();

           // The service gets the new object only when it had no playlist or was on this one;
           // otherwise it keeps what it plays.
           if (active) {
             audioService.setPlaylist(playlist);
             audioService.playerType = 2;
           }

           supportInvalidateOptionsMenu();
         }
       } else if ("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
         // No usable saved file exists, so the list is rebuilt from resources.
         refreshPlaylist();
       } else if ("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
         final boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
         final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
         final Playlist.ShuffleMode shuffleMode = getPlayOrder();
         final Playlist newPlaylist = Podcast18268_PlaylistManager.getPlaylist();

         if (newPlaylist != null) {
           playlist = newPlaylist;
           playlist.repeatMode = repeatMode;
           playlist.shuffleMode = shuffleMode;

           syncServicePlaylist(playlist);

           updateList();

           if (active) {
             audioService.setPlaylist(playlist);
             audioService.playerType = 2;
           }

           supportInvalidateOptionsMenu();
         }

         // Stops the spinner even when the manager published no playlist.
         stopRefreshAnimation();
       } else if ("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
       } else if ("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
         final String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");

         if (statusString != null) {
           // The status extra must be a PlaylistStatus name; any other string makes valueOf throw
           // IllegalArgumentException.
           final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

           switch (status) {
             case ERROR_EXPANDING:
               stopRefreshAnimation();
               break;

             default:
               break;
           }
         }
       }
     }
   }

   /**
    * Reacts to audio service broadcasts only while the service plays this screen's playlist. A
    * state change redraws the rows, a position change moves the seek bar and the time label, and
    * an error message goes to the title view.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(final Context context, final Intent intent) {
       final String intentAction = intent.getAction();

       if (!isPlayingPlaylist()) {
         return;
       }

       if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(intentAction)) {
         final String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
         final int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

         final RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null) {
           adapter.notifyDataSetChanged();
         }
       } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(intentAction)) {
         // Position updates apply only while a seek bar view is held. The time label is looked up
         // lazily on first use.
         if (seekBar != null) {
           final int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);

           seekBar.setProgress(position);

           if (currentTimeView == null) {
             currentTimeView = (TextView)findViewById(R.id.time_current);
           }

           if (currentTimeView != null) {
             currentTimeView.setText(TimeFormatter.formatTime(position));
           }
         }
       } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
       } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(intentAction)) {
       } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(intentAction)) {
         final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

         if (errorMessage != null) {
           setStatusText(errorMessage);
         }
       }
     }
   }

   /**
    * Reacts to cache service broadcasts. Status changes redraw the list; download results redraw
    * it only for URIs in this playlist; deletions of this playlist's items show a toast; a load of
    * either of this screen's cache files starts a sync; non-empty errors are shown as toasts.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(final Context context, final Intent intent) {
       final String intentAction = intent.getAction();

       if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
         final RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null) {
           adapter.notifyDataSetChanged();
         }
       } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
         final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

         if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
           final RecyclerView.Adapter adapter = recyclerView.getAdapter();

           if (adapter != null) {
             adapter.notifyDataSetChanged();
           }
         }
       } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(intentAction)) {
         final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

         if (fromUri != null && fromUri.length() > 0 && playlist != null) {
           final int index = playlist.indexOfUri(fromUri);

           if (index != -1) {
             Toast.makeText(Podcast18268.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
           }
         }
       } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(intentAction)) {
         final String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");

         // These are the two file names that onStart and the cache connection pass to selectFile
         // and preload; loads of any other file are ignored.
         if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18268_cache.dat"))) {
           startCacheSync();

           final RecyclerView.Adapter adapter = recyclerView.getAdapter();

           if (adapter != null) {
             adapter.notifyDataSetChanged();
           }
         }
       } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
       } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(intentAction)) {
         final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
         
         if (errorMessage != null && errorMessage.length() > 0) {
           Toast.makeText(Podcast18268.this, errorMessage, Toast.LENGTH_LONG).show();
         }
       }
     }
   }

   /**
    * Base class hooks follow: a fixed analytics title and type, no custom window colour, not a
    * detail screen, and the toolbar enabled.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
     return getString(R.string.Podcast18268_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
     return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
     return false;
   }

   /**
    * Parent class names come from the shared resource array.
    */
   @Override
   public String[] getParentClassNamesArray() {
     return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
     return false;
   }

   /**
    * Delegates to the shared ParentChecker with the key "material".
    */
   @Override
   protected boolean isParentReachable() {
     return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
     return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. With the
    * permission now granted, the flow goes on to the storage step only when both pending values
    * are set; without it the request is dropped. Every result is also passed to the superclass.
    */
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
     if (requestCode == 50) {
       final boolean hasWriteSettingsPermission = canWriteSettings();

       if (hasWriteSettingsPermission) {
         if (pendingRequestType != -1 && pendingRequestTrack != -1) {
           requestStoragePermissionAndSet(pendingRequestType, pendingRequestTrack);
         }
       } else {
         pendingRequestType = -1;
         pendingRequestTrack = -1;
       }
     }

     super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
     super.onBackPressed();
   }

   /**
    * Handles the transport controls. Play hands the playlist to the service and starts it at the
    * playlist's current index, or at 0 with no playlist. Prev and next command the service when it
    * plays this playlist; otherwise they only move the local cursor and redraw, without starting
    * playback. Shuffle and repeat toggle modes and show a toast.
    */
   @Override
   public void onClick(final View v) {
     if (v != null) {
       final int id = v.getId();

       if (id == R.id.play) {
         if (audioService != null) {
           audioService.setPlaylist(playlist);
           audioService.playerType = 2;

           final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

           serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
           serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
           startService(serviceIntent);

           getAnalyticsEventName(); getActivityTitleForAnalytics(); FirebaseTracker.logEvent("Podcast", "Play", "Podcast18268");
         }
       } else if (id == R.id.pause) {
         if (audioService != null) {
           final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

           startService(serviceIntent);
         }
       } else if (id == R.id.stop) {
         if (audioService != null) {
           final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

           startService(serviceIntent);
         }
       } else if (id == R.id.prev) {
         if (isPlayingPlaylist()) {
           final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

           startService(serviceIntent);
         } else {
           if (playlist != null) {
             playlist.previous();
             
             final RecyclerView.Adapter adapter = recyclerView.getAdapter();
             
             if (adapter != null) {
               adapter.notifyDataSetChanged();
             }
           } else {
             Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
         }
       } else if (id == R.id.next) {
         if (isPlayingPlaylist()) {
           final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

           startService(serviceIntent);
         } else {
           if (playlist != null) {
             playlist.next(Playlist.AdvanceMode.MANUAL);

             final RecyclerView.Adapter adapter = recyclerView.getAdapter();

             if (adapter != null) {
               adapter.notifyDataSetChanged();
             }
           } else {
             Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
         }
       } else if (id == R.id.indicator_shuffle) {
         final Playlist.ShuffleMode shuffleMode = getPlayOrder();
         // True when the current order is SEQUENTIAL, so this tap turns shuffle on. Only the
         // playlist object changes; neither the service nor the stored preferences are updated
         // here.
         final boolean isShuffleOn = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;

         if (playlist != null) {
           playlist.shuffleMode = isShuffleOn ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
         }
         Toast.makeText(this, getString(isShuffleOn ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
       } else if (id == R.id.indicator_repeat) {
         // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
         // ALL_TRACKS, OFF then moves to ONE_TRACK.
         final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

         switch (repeatMode) {
           case OFF:
             setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
             break;

           case ONE_TRACK:
             setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
             break;

           case ALL_TRACKS:
             setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
             break;

           default:
             break;
         }
       }
     }
   }

   /**
    * The item id is the track position and the group id is the action, both set by
    * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass. Any known
    * group returns true, even when its checks let nothing happen.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem menuItem) {
     final int index = menuItem.getItemId();
     boolean result = true;

     if (index != -1) {
       switch (menuItem.getGroupId()) {
         case 1:
           // Setting a sound needs write-settings first and storage second. Without write-settings
           // the flow detours through the system screen and resumes in onActivityResult.
           if (canSetRingtone) {
             if (canWriteSettings()) {
               requestStoragePermissionAndSet(1, index);
             } else {
               requestWriteSettingsAndSet(1, index);
             }
           }
           break;

         case 2:
           if (canSetNotificationSound) {
             if (canWriteSettings()) {
               requestStoragePermissionAndSet(2, index);
             } else {
               requestWriteSettingsAndSet(2, index);
             }
           }
           break;

         case 3:
           if (canSetAlarmSound) {
             if (canWriteSettings()) {
               requestStoragePermissionAndSet(3, index);
             } else {
               requestWriteSettingsAndSet(3, index);
             }
           }
           break;

         case 4:
           if (shareEnabled) {
             Intent shareIntent = null;
             AudioItem audioItem = null;

             if (playlist != null) {
               audioItem = playlist.getItem(index);

               if (audioItem != null) {
                 final String itemDescription = buildTrackDescription(audioItem);
                 // An item with neither title nor URI yields an empty description, so the
                 // activity's name is shared instead.
                 final String trackDescription = itemDescription.length() == 0 ? getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId)) : itemDescription;

                 shareIntent = new Intent(Intent.ACTION_SEND);
                 shareIntent.setType("text/plain");
                 shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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

         case 11:
           if (playlist != null) {
             final AudioItem audioItem = playlist.getItem(index);

             if (audioItem != null) {
               // Only remote items that are not live streams can be downloaded; other items are
               // ignored silently.
               if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                 // A fresh request code keeps this track's PendingIntent, with its index and
                 // title, from matching one made for another track.
                 final int requestCode = RequestCodes.next();
                 final PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

                 if (pendingIntent != null) {
                   // With the cache service bound, the call goes straight to it. Otherwise a
                   // DOWNLOAD intent starts the service with AUTOPLAY set and the play
                   // PendingIntent attached.
                   if (audioCacheService != null) {
                     audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                   } else {
                     final Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                       
                     serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                     serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                     serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(serviceIntent);
                   }

                   getAnalyticsEventName(); getActivityTitleForAnalytics(); FirebaseTracker.logEvent("Podcast", "Play", "Podcast18268");
                 } else {
                   Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                 }
               }
             }
           }
           break;

         case 12:
           if (playlist != null) {
             final AudioItem audioItem = playlist.getItem(index);

             if (audioItem != null) {
               if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                 // The same two paths as download-and-play, without auto-play.
                 if (audioCacheService == null) {
                   final Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    
                   serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                   serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                   startService(serviceIntent);
                 } else {
                   audioCacheService.download(audioItem.uri, false);
                 }
               }
             }
           }
           break;

         case 13:
           if (playlist != null && audioCacheService != null) {
             final AudioItem audioItem = playlist.getItem(index);

             if (audioItem != null) {
               audioCacheService.cancelDownload(audioItem.uri);
             }
           }
           break;

         case 14:
         case 15:
           playTrack(index);

           getAnalyticsEventName(); getActivityTitleForAnalytics(); FirebaseTracker.logEvent("Podcast", "Play", "Podcast18268");
           break;

         case 16:
           if (audioService != null && playlist != null) {
             // Pause and stop act only on the current track of the playlist the service holds; for
             // any other row they do nothing.
             if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
               audioService.playerType = 2;
               audioService.setActive(true);

               final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

               startService(serviceIntent);
             }
           }
           break;

         case 17:
           if (audioService != null && playlist != null) {
             if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
               audioService.playerType = 2;
               audioService.setActive(true);

               final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(serviceIntent);
             }
           }
           break;

         case 18:
           if (audioService != null && playlist != null) {
             boolean listNeedsRefresh = false;

             // Rewind on the current track seeks the service to 0 and clears the stored progress.
             // On any other track it clears the stored progress only, which playTrack would
             // otherwise send as SEEK_TO. The list is redrawn only when something changed.
             if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
               audioService.playerType = 2;
               audioService.setActive(true);
               audioService.seekTo(0);

               if (audioCacheService != null) {
                 audioCacheService.setProgress(playlist.getUri(index), 0);
               }

               listNeedsRefresh = true;
             } else {
               if (audioCacheService != null) {
                 audioCacheService.setProgress(playlist.getUri(index), 0);
                 listNeedsRefresh = true;
               }
             }

             if (listNeedsRefresh) {
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                 adapter.notifyDataSetChanged();
               }
             }
           }
           break;

         case 19:
           if (playlist != null) {
             final AudioItem audioItem = playlist.getItem(index);

             if (audioItem != null) {
               if (audioCacheService == null) {
                 final Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    
                 serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                 startService(serviceIntent);
               } else {
                 audioCacheService.deleteCachedFile(audioItem.uri);
               }
             }
           }
           break;

         case 6:
           if (playlist != null) {
             final AudioItem audioItem = playlist.getItem(index);

             if (audioItem != null) {
               // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
               // starts the actual lookup.
               pendingTrackInfoItem = audioItem;
               showDialog(3);
             }
           }
           break;

         default:
           result = super.onContextItemSelected(menuItem);
           break;
       }
     } else {
       result = super.onContextItemSelected(menuItem);
     }

     return result;
   }

   /**
    * Sets up the views, restores saved state, then obtains the playlist. When the manager is not
    * already loading, an expandable playlist is requested from it, while a plain one is built from
    * the resource arrays and shown at once. When the manager is busy, as after a rotation during a
    * load, only the flags are restored and the spinner resumed; the result arrives through the
    * receiver registered in onStart.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
     boolean shouldShowTrackInfo = false;

     super.onCreate(savedInstanceState);

     localBroadcastManager = LocalBroadcastManager.getInstance(this);

     setToolbarTitle(R.string.Podcast18268_activity_title);

     recyclerView = (RecyclerView)findViewById(R.id.recycler);
     recyclerView.setHasFixedSize(true);

     layoutManager = new LinearLayoutManager(this);
     recyclerView.setLayoutManager(layoutManager);

     // An id already set is kept; it is resolved only while still -1.
     if (activityId == -1) {
       activityId = ActivityIdResolver.resolve(this);
     }

     if (savedInstanceState != null) {
       final boolean isShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

       showingTrackInfo = isShowingInfo;
       lastBadHtml = savedInstanceState.getString("LastBad7Html");
       pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
       // The info dialog must come back when a lookup was pending or the dialog was showing.
       shouldShowTrackInfo = pendingTrackInfoItem != null ? true : isShowingInfo;
       trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
       trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
       trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
       trackInfoYear = savedInstanceState.getString("TrackInfoYear");
       trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
       trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
       trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

       statusText = savedInstanceState.getString("StatusText");

       if (statusText != null) {
         setStatusText(statusText);
       }

       startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
       needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
       playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
     }

     final Intent intent = getIntent();

     if (intent != null) {
       // Auto-play is taken from the intent only on a fresh start, so a recreated activity does
       // not play the track again.
       autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

       final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
     }

     autoPlayPending = false;

     if (!Podcast18268_PlaylistManager.isLoading(this)) {
       playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18268_track_types, R.array.Podcast18268_track_files);

       if (playlistExpandable) {
         needRefreshAction = true;

         // Example: with no info dialog to restore, the limit is 24 × 60 × 60 × 1000 = 86,400,000
         // ms, one day; with a dialog pending or shown, it is 0.
         final long timeSinceLastUpdateThreshold = !shouldShowTrackInfo ? 24 * (60 * (60 * 1000)) : 0;

         loadPlaylist(timeSinceLastUpdateThreshold);
       } else {
         final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

         expander.name = "Podcast18268/podcast_playlist_14";

         // The resource arrays are passed in the order files, titles, descriptions, types.
         // addTracks returns the expander that is configured and built below.
         final Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Podcast18268_track_files, R.array.Podcast18268_track_titles, R.array.Podcast18268_track_descriptions, R.array.Podcast18268_track_types);

         filledExpander.source = Playlist.PlaylistSource.MANUAL;
         filledExpander.shuffleMode = getPlayOrder();
         filledExpander.repeatMode = Playlist.RepeatMode.OFF;
         filledExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18268_Episode";
         playlist = filledExpander.build();

         updateList();
       }
     } else {
       if (savedInstanceState == null) {
         // Only a fresh start recomputes these flags; after recreation the saved values already
         // hold.
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18268_track_types, R.array.Podcast18268_track_files);
         needRefreshAction = playlistExpandable;
       }

       if (Podcast18268_PlaylistManager.isExpanding(this)) {
         startRefreshAnimation();
       }
     }

     // The volume keys adjust the music stream while this screen is in front.
     setVolumeControlStream(AudioManager.STREAM_MUSIC);

     AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

     final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

     if (display != null) {
       displayRotation = display.getRotation();
     }
   }

   /**
    * Dialog 2 is the info dialog, built around an inflated view; its OK button and cancel clear
    * showingTrackInfo, so it is not restored later. Dialog 3 is an indeterminate progress dialog
    * whose cancel listener, when a lookup is running, stops it and discards the dialog. Other ids
    * go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
     Dialog dialog = null;

     switch (id) {
       case 2:
         final LayoutInflater inflater = LayoutInflater.from(this);

         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

         dialog = new AlertDialog.Builder(this)
             .setCancelable(true)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok,
                 new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int which) { showingTrackInfo = false; }
                 })
             .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
             })
             .create();
         break;

       case 3:
         final ProgressDialog progressDialog = new ProgressDialog(this);

         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(final DialogInterface dialog) {
             if (trackInfoTask != null) {
               trackInfoTask.cancel(true);
               trackInfoTask = null;
               pendingTrackInfoItem = null;

               removeDialog(3);
             }
           }
         });

         dialog = progressDialog;
         break;

       default:
         dialog = super.onCreateDialog(id);
         break;
     }

     return dialog;
   }

   /**
    * Runs again on each supportInvalidateOptionsMenu. The share item is pinned as an action when
    * shareMenuVisible and removed otherwise. The refresh item is kept and remembered when
    * needRefreshAction, and a deferred spinner start is replayed now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
     final MenuInflater menuInflater = getMenuInflater();

     menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

     if (shareMenuVisible) {
       final MenuItem shareMenuItem = menu.findItem(R.id.share);

       if (shareMenuItem != null) {
         shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       }

       if (shareMenuItem != null) {
         shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
       }
     } else {
       menu.removeItem(R.id.share);
     }

     if (needRefreshAction) {
       refreshMenuItem = menu.findItem(R.id.refresh);

       if (startProgressWhenReady) {
         startRefreshAnimation();
       }
     } else {
       refreshMenuItem = null;
       menu.removeItem(R.id.refresh);
     }

     return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
     super.onDelayedAdLoad();

     AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
     if (trackInfoTask != null) {
       trackInfoTask.cancel(true);
       trackInfoTask = null;
     }

     pendingTrackInfoItem = null;
     audioService = null;

     super.onDestroy();
   }

   /**
    * The repeat items need a playlist and pass a null description, so no toast appears. The
    * shuffle items return false. Any item reported as false is then offered to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem) {
     boolean result;

     switch (menuItem.getItemId()) {
       case R.id.repeat_mode_all:
         if (playlist != null) {
           setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
           result = true;
         } else {
           result = false;
         }
         break;

       case R.id.repeat_mode_off:
         if (playlist != null) {
           setRepeatMode(Playlist.RepeatMode.OFF, null);
           result = true;
         } else {
           result = false;
         }
         break;

       case R.id.repeat_mode_single:
         if (playlist != null) {
           setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
           result = true;
         } else {
           result = false;
         }
         break;

       case R.id.shuffle_mode_off: {
         final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

         result = false;
         break;
       }

       case R.id.shuffle_mode_on: {
         final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

         result = false;
         break;
       }

       case R.id.goto_current_track:
         if (playlist != null && audioService != null) {
           final boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
           final int trackIndex = playlist.getCurrentIndex();

           // Opens the episode screen for the service's current track in this playlist, publishing
           // the playlist through the manager first. The break leaves the switch before the toast
           // below.
           if (active && trackIndex != -1) {
             final Intent episodeIntent = new Intent(this, Podcast18268_Episode.class);

             episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             episodeIntent.putExtra("TRACK_INDEX", trackIndex);
             Podcast18268_PlaylistManager.setPlaylist(playlist);
             startActivity(episodeIntent);
             result = true;
             break;
           }
         }

         // Reached when the playlist or the service is missing, the service plays another
         // playlist, or there is no current index.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         result = true;
         break;

       case R.id.refresh:
         saveListState();
         refreshPlaylist();
         getAnalyticsEventName(); getActivityTitleForAnalytics(); FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast18268");
         result = true;
         break;

       case R.id.share:
         String title = "";
         String stationTitle;
         AudioItem audioItem;

         // Sharing prefers what the service is playing: its now-playing text wrapped in
         // listening_to, then a space and the item URI. Without a current track in the service, it
         // falls back to the description of the playlist's current item, and after that to the
         // activity name.
         if (audioService != null && audioService.hasCurrentTrack()) {
           stationTitle = audioService.getNowPlayingText();

           // A now-playing text equal to the no_track label is skipped, so only the URI is shared,
           // if there is a current item.
           if (stationTitle != null && stationTitle.length() > 0 && !stationTitle.equals(getString(R.string.no_track))) {
             title = getString(R.string.listening_to, stationTitle);
           }

           audioItem = audioService.getCurrentItem();

           if (audioItem != null) {
             if (title.length() > 0) {
               title += " ";
             }

             title += audioItem.uri;
           }
         } else {
           if (playlist != null && playlist.getCurrentIndex() != -1) {
             audioItem = playlist.getCurrentItem();
             title = buildTrackDescription(audioItem);
           }
         }

         final String trackDescription = title.length() == 0 ? getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId)) : title;
         final Intent shareIntent = new Intent(Intent.ACTION_SEND);

         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
         startActivity(shareIntent);
         result = true;
         break;

       case R.id.preferences:
         final Intent intent = new Intent(this, PodcastPreferences.class);

         startActivity(intent);
         result = true;
         break;

       case R.id.stop:
         if (audioService != null) {
           final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

           startService(stopIntent);
         }

         result = true;
         break;

       default:
         result = false;
         break;
     }

     return result || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Saves the list position on every pause. configRetained is cleared here and set again only
    * when a configuration change retains state.
    */
   @Override
   public void onPause() {
     super.onPause();

     saveListState();
     configRetained = false;
   }


   /**
    * Fills dialogs just before they are shown. For dialog 2, each section's heading, separator and
    * text are shown only when the text is non-empty and hidden otherwise. For dialog 3, it starts
    * the lookup for pendingTrackInfoItem; the platform also calls this method when it restores
    * managed dialogs, which is how a lookup restarts after recreation.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
     super.onPrepareDialog(id, dialog);

     switch (id) {
       case 2:
         if (showingTrackInfo && trackInfoView != null) {
           final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

           if (titleText != null) {
             // An empty or missing title shows the track_has_no_title text instead.
             final String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

             titleText.setText(titleString);
           }

           final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
           final View artistLine = trackInfoView.findViewById(R.id.artist_line);
           final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

           if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
             if (artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
             }

             if (artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
             }

             if (artistText != null) {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
             }
           } else {
             if (artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
             }

             if (artistLine != null) {
               artistLine.setVisibility(View.GONE);
             }

             if (artistText != null) {
               artistText.setVisibility(View.GONE);
             }
           }

           final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
           final View albumLine = trackInfoView.findViewById(R.id.album_line);
           final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

           if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
             if (albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
             }

             if (albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
             }

             if (albumText != null) {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
             }
           } else {
             if (albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
             }

             if (albumLine != null) {
               albumLine.setVisibility(View.GONE);
             }

             if (albumText != null) {
               albumText.setVisibility(View.GONE);
             }
           }

           final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
           final View yearLine = trackInfoView.findViewById(R.id.year_line);
           final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

           if (trackInfoYear != null && trackInfoYear.length() > 0) {
             if (yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
             }

             if (yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
             }

             if (yearText != null) {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
             }
           } else {
             if (yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
             }

             if (yearLine != null) {
               yearLine.setVisibility(View.GONE);
             }

             if (yearText != null) {
               yearText.setVisibility(View.GONE);
             }
           }

           final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
           final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
           final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

           if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
             if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
             }

             if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
             }

             if (shoutcastText != null) {
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
             }
           } else {
             if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
             }

             if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
             }

             if (shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
             }
           }

           final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
           final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
           final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

           if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
             if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
             }

             if (descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
             }

             if (descriptionText != null) {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);

               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

               if (scrollView != null) {
                 final ScrollView theScrollView = scrollView;

                 // Posted so the scroll runs after the dialog has laid out the new text; an
                 // earlier scroll would find no content height to move into.
                 scrollView.post(new Runnable() {
                   @Override
                   public void run() { theScrollView.scrollTo(0, trackInfoScrollY); }
                 });
               }
             }
           } else {
             if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
             }

             if (descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
             }

             if (descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
             }
           }
         }
         break;

       case 3:
         final AudioItem audioItem = pendingTrackInfoItem;

         if (audioItem != null) {
           // Live streams query the server status, unless this URI already returned nothing; in
           // that case empty info is shown at once.
           if (audioItem.type.isLiveStream()) {
             if (isNewBadHtml(audioItem.uri)) {
               pendingTrackInfoItem = audioItem;

               final StreamInfoTask downloader = new StreamInfoTask(new TrackInfoListener() {
                 @Override
                 public void onTrackInfo(final ShoutcastInfo result) {
                   showTrackInfo(audioItem, result);
                 }
               });

               trackInfoTask = downloader;
               downloader.execute(new String[]{audioItem.uri});
             } else {
               showTrackInfo(audioItem, ShoutcastInfo.empty());
             }
           } else {
             // Other items read their metadata with a task: assets through AssetInfoTask on a file
             // descriptor, anything else through RemoteInfoTask on the URI. Both tasks report
             // through the same callback.
             pendingTrackInfoItem = audioItem;

             final TrackInfoListener callback = new TrackInfoListener() {
               @Override
               public void onTrackInfo(ShoutcastInfo info) {
                 // Null info: the metadata could not be read; the item's own title is shown.
                 if (info == null) {
                   info = ShoutcastInfo.empty();
                 }
                 onMetadataLoaded(info.getSongTitle(), info.album, info.artist, info.year);
               }

               // An empty or missing title falls back to the item's title. Album, artist and year
               // are taken as given, and empty ones leave their sections hidden.
               public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                 trackInfoTask = null;
                 pendingTrackInfoItem = null;

                 removeDialog(3);

                 trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                 trackInfoAlbum = album;
                 trackInfoArtist = artist;
                 trackInfoYear = year;
                 trackInfoShoutcast = "";
                 trackInfoDescription = audioItem.description;
                 trackInfoScrollY = 0;
                 showingTrackInfo = true;

                 showDialog(2);
               }
             };

             if (audioItem.isAsset()) {
               final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

               trackInfoTask = assetInfoTask;

               try {
                 String assetPath = audioItem.uri;
                 String folderName = playlist != null ? playlist.folder : null;

                 // Example: folder "eps" and URI "a.mp3" open "eps/a.mp3"; a null or empty folder
                 // opens the URI as given.
                 if (folderName != null && !"".equals(folderName)) {
                   assetPath = folderName + "/" + assetPath;
                 }

                 final AssetFileDescriptor afd = getAssets().openFd(assetPath);

                 assetInfoTask.execute(new AssetFileDescriptor[]{afd});
               } catch(IOException e) {
                 // When the asset cannot be opened, the task slot is cleared and the dialog still
                 // appears, filled by fillTrackInfo from the item's own title and description.
                 e.printStackTrace();

                 trackInfoTask = null;
                 pendingTrackInfoItem = null;

                 if (uiHandler != null) {
                   uiHandler.post(new Runnable() {
                     @Override
                     public void run() {
                       removeDialog(3);

                       fillTrackInfo(audioItem, null);

                       trackInfoScrollY = 0;
                       showingTrackInfo = true;

                       showDialog(2);
                     }
                   });
                 }
               }
             } else {
               final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

               trackInfoTask = remoteInfoTask;
               remoteInfoTask.execute(new String[]{audioItem.uri});
             }
           }
         } else {
           // With no item to look up, the progress dialog is removed on the next pass of the main
           // loop.
           if (uiHandler != null) {
             uiHandler.post(new Runnable() {
               @Override
               public void run() {
                 removeDialog(3);
               }
             });
           }
         }
         break;
     }
   }

   /**
    * The go-to-current-track item is visible only when the service plays this playlist and the
    * playlist has a current index. Playlist and service changes therefore call
    * supportInvalidateOptionsMenu.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
     final MenuItem menuItem = menu.findItem(R.id.goto_current_track);

     if (menuItem != null) {
       boolean visible = false;

       if (playlist != null && audioService != null) {
         final boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
         final int trackIndex = playlist.getCurrentIndex();

         if (active && trackIndex != -1) {
           visible = true;
         }
       }

       menuItem.setVisible(visible);
     }

     return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the ringtone types used by requestStoragePermissionAndSet. A grant
    * applies the sound to pendingRequestTrack; a denial or an empty result does nothing. The
    * pending request is cleared after every result, including results for other codes.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
     switch (requestCode) {
       case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           setAsRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
         }
         break;

       case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           setAsRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

       case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           setAsRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
         }
         break;

       default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
     }

     pendingRequestType = -1;
     pendingRequestTrack = -1;
   }

   /**
    * Only expandable playlists sync again on return. A manager status of EXPANDED triggers a fresh
    * expand, SAVED a load with a one-day limit, and any other status nothing.
    */
   @Override
   protected void onRestart() {
     super.onRestart();

     if (playlistExpandable) {
       AdLoader.onActivityRestart();

       final PlaylistStatus status = Podcast18268_PlaylistManager.readStatus(this);

       if (status == PlaylistStatus.EXPANDED) {
         refreshPlaylist();
       } else if (status == PlaylistStatus.SAVED) {
         final long timeSinceLastUpdateThreshold = 24 * (60 * (60 * 1000));

         loadPlaylist(timeSinceLastUpdateThreshold);
       }
     }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
     super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
     super.onResume();
   }

   /**
    * Marks that a configuration change is retaining state; onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
     configRetained = true;

     return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back, including "LastBad7Html". The scroll position is
    * read from the live view only while the info dialog shows; otherwise no TrackInfoScrollY is
    * written and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState) {
     super.onSaveInstanceState(outState);

     if (pendingTrackInfoItem != null) {
       outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
     }

     outState.putString("LastBad7Html", lastBadHtml);
     outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

     if (showingTrackInfo && trackInfoView != null) {
       final View scrollView = trackInfoView.findViewById(R.id.scrollview);

       if (scrollView != null) {
         trackInfoScrollY = scrollView.getScrollY();
         outState.putInt("TrackInfoScrollY", trackInfoScrollY);
       }
     }

     outState.putString("TrackInfoTitle", trackInfoTitle);
     outState.putString("TrackInfoAlbum", trackInfoAlbum);
     outState.putString("TrackInfoArtist", trackInfoArtist);
     outState.putString("TrackInfoYear", trackInfoYear);
     outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
     outState.putString("TrackInfoDescription", trackInfoDescription);

     outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
     outState.putBoolean("NeedRefreshAction", needRefreshAction);
     outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

     outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service, and starts and binds the cache service, each only when not already
    * bound or requested. It registers the four local receivers when not already held. While the
    * cache service is still bound, it selects the cache files directly.
    */
   @Override
   public void onStart() {
     super.onStart();

     playerType = PodcastPreferences.getDefaultPlayMode(this);

     if (!serviceBound && !serviceBindRequested) {
       serviceBindRequested = true;

       final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);

       intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
       bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
     }

     if (!cacheBound && !cacheBindRequested) {
       cacheBindRequested = true;

       final Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

       startService(intent);
       bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
     } else {
       if (cacheBound) {
         if (audioCacheService != null) {
           // selectFile runs before preload, in the same order as in the cache connection
           // callback.
           audioCacheService.selectFile("audio_cache.dat");
           audioCacheService.preload("Podcast18268_cache.dat");
         }
       }
     }

     if (audioCacheReceiver == null) {
       IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");

       filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
       filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
       filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
       filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
       filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
       filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       audioCacheReceiver = new AudioCacheServiceReceiver();

       if (audioCacheReceiver != null) {
         localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
       }
     }

     if (audioServiceReceiver == null) {
       IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");

       filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
       filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
       filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
       filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       audioServiceReceiver = new AudioServiceReceiver();

       if (audioServiceReceiver != null) {
         localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
       }
     }

     if (ringtoneReceiver == null) {
       IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");

       filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       ringtoneReceiver = new SetRingtoneReceiver();

       if (ringtoneReceiver != null) {
         localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
       }
     }

     if (playlistReceiver == null) {
       IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_LOADED");

       filter.addAction("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       filter.addAction("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_SAVED");
       filter.addAction("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
       filter.addAction("com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.broadcast.ERROR");
       filter.addCategory(Intent.CATEGORY_DEFAULT);

       playlistReceiver = new PlaylistManagerReceiver();

       if (playlistReceiver != null) {
         localBroadcastManager.registerReceiver(playlistReceiver, filter);
       }
     }
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless the manager is already saving, cancels
    * the sync and unbinds the audio service. It then detaches the cache from the adapter, asks for
    * a cache save, unbinds the cache service and unregisters every receiver. Cached view
    * references are dropped and the spinner stopped.
    */
   @Override
   public void onStop() {
     super.onStop();

     if (playlistExpandable && !Podcast18268_PlaylistManager.isSaving(this)) {
       savePlaylist();
     }

     if (cacheSyncTask != null) {
       cacheSyncTask.cancel(true);
       cacheSyncTask = null;
     }

     if (serviceBound || serviceBindRequested) {
       unbindService(audioServiceConnection);
       serviceBound = false;
       serviceBindRequested = false;
     }

     final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

     if (adapter != null) {
       // The adapter is detached before audioCacheService is nulled below.
       adapter.setCache((CacheSnapshot)null);
     }

     // Receives the service reference while it is still set; the next block nulls it.
     AudioCacheService.requestSave(this, audioCacheService);

     if (cacheBound || cacheBindRequested) {
       unbindService(audioCacheServiceConnection);
       cacheBound = false;
       cacheBindRequested = false;
       audioCacheService = null;
     }

     if (audioCacheReceiver != null) {
       localBroadcastManager.unregisterReceiver(audioCacheReceiver);
       audioCacheReceiver = null;
     }

     if (audioServiceReceiver != null) {
       localBroadcastManager.unregisterReceiver(audioServiceReceiver);
       audioServiceReceiver = null;
     }

     if (ringtoneReceiver != null) {
       localBroadcastManager.unregisterReceiver(ringtoneReceiver);
       ringtoneReceiver = null;
     }

     if (playlistReceiver != null) {
       localBroadcastManager.unregisterReceiver(playlistReceiver);
       playlistReceiver = null;
     }

     trackTitleView = null;
     seekBar = null;

     stopRefreshAnimation();
   }

   /**
    * A colour of -1 is ignored and the previous value kept.
    */
   @Override
   protected void onToolbarSwatchReady(final int titleTextColor, final int bodyTextColor) {
     if (titleTextColor != -1) {
       toolbarColor = titleTextColor;
     }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
     setContentView(R.layout.audio_main);
   }

   /**
    * Negative positions are ignored. The episode screen opens for the tapped index with the
    * playlist published through the manager's static slot, and the launch goes through
    * AdLoader.launch rather than startActivity.
    */
   @Override
   public void onItemClick(final int position) {
     if (position < 0) { return; }
   
     final Intent intent = new Intent(this, Podcast18268_Episode.class);
   
     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     intent.putExtra("TRACK_INDEX", position);

     Podcast18268_PlaylistManager.setPlaylist(playlist);

     AdLoader.launch(this, new LaunchRequest(this, intent));
   }

   /**
    * Builds the context menu for one row; each entry uses the row position as item id and an
    * action group that onContextItemSelected handles. Cache-dependent entries appear only while
    * the cache service is bound. Remote items that are neither local nor cached get download,
    * cancel, stream and playback entries from their cache state; other items get play, pause,
    * stop, rewind and delete from the playlist's playback state. Share is added whenever enabled.
    */
   @Override
   public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
     if (playlist != null && playlist.isValidIndex(position)) {
       final AudioItem audioItem = playlist.getItem(position);

       if (audioItem != null) {
         menu.setHeaderTitle(audioItem.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
       } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
       }

       if (audioCacheService != null) {
         if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
           String itemUri;
           boolean isQueued;

           if (downloadEnabled) {
             itemUri = audioItem.uri;
             
             if (audioCacheService != null) {
               CacheItem.CacheState state = audioCacheService.getState(itemUri);

               // True when the state is none of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
               // Example: NONE gives true and offers downloading; DOWNLOADING gives false.
               isQueued = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
             } else  {
               isQueued = false;
             }

             if (isQueued) {
               // Download-and-play is left out while the item is streaming; plain download stays.
               if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                 menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
               }

               menu.add(12, position, 0, R.string.audio_context_menu_download);
             }
           }

           itemUri = audioItem.uri;

           boolean isDownloading;
             
           if (audioCacheService != null) {
             CacheItem.CacheState state = audioCacheService.getState(itemUri);

             isDownloading = state == CacheItem.CacheState.DOWNLOADING;
           } else  {
             isDownloading = false;
           }

           if (isDownloading) {
             menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
           }

           itemUri = audioItem.uri;
             
           if (audioCacheService != null) {
             CacheItem.CacheState state = audioCacheService.getState(itemUri);

             // Stream is offered when the state is none of STREAMING, DOWNLOADING, DOWNLOADED or
             // PLAYING; QUEUED, for example, still allows it.
             isQueued = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
           } else {
             isQueued = false;
           }

           if (isQueued) {
             menu.add(14, position, 0, R.string.audio_context_menu_stream);
           }

           // A row is current when the service plays this playlist and the row is the playlist's
           // current index.
           final boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);

           if (isCurrentTrack && audioService.isPlaying()) {
             menu.add(16, position, 0, R.string.audio_context_menu_pause);
           }

           // Stop needs a playing or paused service, and rewind then also needs a position above
           // 0. For other rows, rewind appears when the stored progress is above 0.
           if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
             menu.add(17, position, 0, R.string.audio_context_menu_stop);

             if (audioService != null && audioService.getPosition() > 0) {
               menu.add(18, position, 0, R.string.audio_context_menu_rewind);
             }
           } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
             menu.add(18, position, 0, R.string.audio_context_menu_rewind);
           }
         } else {
           final boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
           // This branch reads the playback state kept on the playlist, which syncServicePlaylist
           // sets from the service.
           final AudioService.PlaybackState state = playlist.state;

           // Play is offered unless this row is the current track and is playing.
           if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
             menu.add(15, position, 0, R.string.audio_context_menu_play);
           }

           if (isCurrentTrack) {

             if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
               menu.add(16, position, 0, R.string.audio_context_menu_pause);
             }

             if (state != AudioService.PlaybackState.Stopped) {
               menu.add(17, position, 0, R.string.audio_context_menu_stop);
             }

             if (audioService != null && audioService.getPosition() > 0) {
               menu.add(18, position, 0, R.string.audio_context_menu_rewind);
             }
           } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
             menu.add(18, position, 0, R.string.audio_context_menu_rewind);
           }

           if (audioItem != null) {
             // Delete appears only for items the cache service holds a file for.
             if (audioCacheService.isCached(audioItem.uri)) {
               menu.add(19, position, 0, R.string.audio_context_menu_delete);
             }
           }
         }
       }

       if (shareEnabled) {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
       }
     }
   }

   // Toggles the current time label to make it blink.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
     @Override
     public void run() {
       // Each tick applies the stored visibility and then flips it, so ticks alternate between
       // visible and invisible.
       if (currentTimeView != null) {
         currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

         blinkVisible = !blinkVisible;
       }
     }
   });

   /**
    * Refreshes the seek bar and the time label from the service, then reschedules itself one
    * second later only while the service plays, so pausing ends the loop. A position of -1 shows
    * 0:00.
    */
   private Runnable seekBarUpdater = new Runnable()
   {
     @Override
     public void run() {
       if (audioService != null) {
         if (seekBar != null) {
           final int position = audioService.getPosition();

           if (position != -1) {
             seekBar.setProgress(position);

             if (currentTimeView == null) {
               currentTimeView = (TextView)findViewById(R.id.time_current);
             }

             if (currentTimeView != null) {
               currentTimeView.setText(TimeFormatter.formatTime(position));
             }
           } else {
             seekBar.setProgress(position);

             if (currentTimeView == null) {
               currentTimeView = (TextView)findViewById(R.id.time_current);
             }

             if (currentTimeView != null) {
               currentTimeView.setText("0:00");
             }
           }

           if (audioService.isPlaying()) {
             seekBar.postDelayed(seekBarUpdater, 1000L);
           }
         }
       }
     }
   };

  /**
   * Takes the service from the ServiceBinder's reference. When the service already holds a
   * non-empty copy of this playlist, that instance replaces the local one so both share index and
   * state. When it holds nothing, it receives this playlist; a different playlist is left alone.
   * With a playlist present, the cache sync runs and pending auto-play is settled; the menu is
   * rebuilt in any case.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);

            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        startCacheSync();

        // Pending autoplay runs here when the service connects after the playlist was ready;
        // updateList covers the opposite order. As there, it plays only when the service is
        // stopped, or paused on a different playlist.
        final boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlistIsActive;
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }

      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // Only the bound flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Selects the cache files, marks the audio service active when it plays this playlist, attaches
   * the cache to the adapter and starts a sync, so the rows reflect the cache at once.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preload("Podcast18268_cache.dat");

      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // The adapter drops its cache, so rows stop reading from the disconnected service.
      cacheBound = false;
      cacheItemList = null;

      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCache((CacheSnapshot)null);
      }
    }
  };

  /**
   * Reconciles this playlist's cache entries with files on disk and with playback, off the main
   * thread. For each item with an entry, it marks the file available or not from the disk, and
   * resets DOWNLOADED entries whose file is missing or whose storage is unavailable to NONE. It
   * also starts queued downloads when allowed, sets PLAYING or STREAMING entries other than the
   * active current item to STOPPED, and stamps the current item with the service's state. It
   * returns whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
    public CacheSyncTask() {
      super();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // Read once, so onStop nulling the cache service, onDestroy nulling the audio service or a
      // newly loaded playlist does not change them under the loop.
      final Playlist playlist = Podcast18268.this.playlist;
      final AudioCacheService audioCacheService = Podcast18268.this.audioCacheService;
      final AudioService audioService = Podcast18268.this.audioService;

      if (playlist != null && audioCacheService != null) {
        // Storage availability decides whether cached files count as kept; the download permission
        // decides whether queued entries start.
        boolean keepCachedFiles = StorageUtils.isExternalStorageAvailable();
		boolean downloadAllowed = StorageUtils.isDownloadAllowed();

        if (audioService != null) {
          final boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, playlistIsActive is false, so every PLAYING
          // or STREAMING entry below becomes STOPPED.
          final AudioItem currentItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
          final int count = playlist.size();

          // isCancelled is checked on every pass, so a cancel from startCacheSync or onStop ends
          // the loop early.
          for (int i=0; i < count && !isCancelled(); i++) {
            final AudioItem item = playlist.getItem(i);

            if (item == null) { continue; }

            final String uri = item.uri;
            final boolean wasCurrentItem = item.isSameAs(currentItem);
            CacheItem.CacheState currentState;
            boolean updateOnly;

            if (audioCacheService.hasEntry(uri)) {
              final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

              if (cacheItem.available) {
                // Example: an entry marked available, with storage unavailable or its file
                // missing, gives updateOnly true and is marked unavailable.
                updateOnly = !keepCachedFiles || !isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                if (updateOnly) {
                  audioCacheService.setAvailable(uri, false);
                  changed = true;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Example: a DOWNLOADED entry not marked available becomes available again when
                  // its file exists, or drops to NONE when it does not.
                  updateOnly = keepCachedFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                  if (updateOnly) {
                    audioCacheService.setAvailable(uri, true);
                  } else {
                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }

              currentState = cacheItem.state;

              if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
					audioCacheService.download(item.uri, false);
				}
              } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                if (!playlistIsActive || !wasCurrentItem) {
                  audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // Example: for the service's current item, playing over a stream sets STREAMING, other
            // playback sets PLAYING and paused sets PAUSED; a stopped service leaves the entry
            // unchanged.
            if (playlistIsActive && wasCurrentItem) {
              currentState = null;

              if (audioService.isPlaying()) {
                currentState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              } else if (audioService.isPaused()) {
                currentState = CacheItem.CacheState.PAUSED;
              }

              if (currentState != null) {
                audioCacheService.setState(uri, currentState);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only the availability rules apply. Entries that are neither
          // available nor DOWNLOADED are skipped, and available ones whose file is present are
          // left as they are.
          final int count = playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem item = playlist.getItem(i);

            if (item == null) { continue; }

            final String uri = item.uri;

            if (audioCacheService.hasEntry(uri)) {
              boolean updateOnly;
              final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

              if (!cacheItem.available) {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }

                updateOnly = keepCachedFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                if (updateOnly) {
                  audioCacheService.setAvailable(uri, true);
                } else {
                  audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
              } else {
                updateOnly = !keepCachedFiles || !isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                if (!updateOnly) { continue; }

                audioCacheService.setAvailable(uri, false);
              }

              changed = true;
            }
          }
        }
      } else if (playlist != null) {
        final AudioCacheService service = audioCacheService;
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Runs on the main thread after a sync that was not cancelled; the Boolean from doInBackground
     * decides whether the list is redrawn.
     */
    @Override
    protected void onPostExecute(final Object result) {
      Boolean changed = (Boolean)result;

      if (!isCancelled() && changed) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  };
}
