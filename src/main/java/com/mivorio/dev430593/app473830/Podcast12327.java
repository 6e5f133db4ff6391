/*
 * Runs the podcast episode list screen. It obtains a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback and caching through two services. An expandable playlist is
 * loaded or expanded by Podcast12327_PlaylistManager, which passes it back through a static slot
 * and reports the result by local broadcast; any other playlist is built at once from resource
 * arrays. AudioService plays tracks and AudioCacheService downloads and tracks cached files; both
 * are bound in onStart and released in onStop, and their broadcasts redraw the list, while
 * CacheSyncTask reconciles cache entries with files on disk and with the player state. Context
 * menus encode the action as the group id and the list position as the item id, and track-info,
 * refresh and status state is kept in the instance bundle so it survives recreation.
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
 * The activity is its own click, item-click, context-menu and adapter listener, so refreshAdapter
 * passes this same instance to PlaylistAdapter in each of those roles.
 */
public class Podcast12327 extends MivorioActivity
        implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Event type and screen name sent with every Play and Refresh event logged through
     * FirebaseTracker.logEvent in this screen.
     */
    private static final String ACTIVITY_TYPE = "Podcast";
    private static final String ACTIVITY_NAME = "Podcast12327";

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Created and given its layout manager in onCreate; many handlers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager whose first fully visible row is stored under listIndex by
     * savePlaybackState and scrolled back to by restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by the list. The manager broadcasts replace it when a load or expansion
     * finishes, and the audio connection swaps in the service's own object when it holds the same
     * logical playlist, so both then share one instance.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * Holds at most one CacheSyncTask. Each place that starts a new one cancels the previous task
     * first, and onStop cancels it and clears the field.
     */
    private CacheSyncTask loadTask;
    /**
     * Filled from the binder in audioConnection.onServiceConnected and cleared in onDestroy.
     * Binding is asynchronous, so most playback paths test it for null before use.
     */
    private AudioService audioService;
    /**
     * Filled on cache connection and cleared in onStop. When it is null, the download and delete
     * actions start AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Last status message. It is written to the track_title view by setStatusText and saved under
     * StatusText, so onCreate can show it again after recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    /**
     * True while the track-info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
     * is saved so a recreated screen knows the dialog was showing.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the view and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they pass through the instance bundle under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is non-null only while a lookup
     * is pending, and onCreate treats a saved value as a lookup still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. The progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * clears it when a result is shown.
     */
    MetadataTask currentLoader;
    /**
     * URI of the last live stream that returned no stream info; isNewHtml rejects exactly this
     * URI, so that stream is not queried again. The field is volatile, so a write made on one
     * thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Gates the Download and Download and play entries in the item context menu.
     */
    private static boolean downloadEnabled;
    /**
     * Shared checker used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Resource id resolved through ActivityIdResolver.getName for the share text when no track
     * text is available.
     */
    int defaultTitleId = -1;
    private int toolbarColor;
    /**
     * True when the track resource arrays describe a playlist the manager must expand. It selects
     * load-by-service over an in-place build in onCreate, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the playlist and service are both ready; refreshAdapter or
     * the audio connection clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private int screenRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. Whichever of refreshAdapter and
     * the audio connection first has both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Refresh menu item, cached by onCreateOptionsMenu so showRefreshProgress and
     * hideRefreshProgress can expand or collapse its action view later.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before the refresh item exists. onCreateOptionsMenu replays
     * the request, and the flag is saved under StartProgressWhenActionReady.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the menu keeps the refresh item. It is true only for expandable playlists and is
     * saved under NeedRefreshAction.
     */
    private boolean needsRefreshAction;

    /**
     * Group and item of a ringtone request waiting on a permission dialog or the settings screen;
     * -1 means none. The group (1 to 3) is also the permission request code.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is reused by setRepeatMode, so each new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;

    private int noPositionA = -536870913;
    private int noPositionB = -536870913;

    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives.
     * onStart binds only when both are false and onStop unbinds when either is true, so each bind
     * is paired with one unbind.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * cacheStarted marks the start-and-bind call and cacheBound the live connection; onStop resets
     * both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * Gate context groups 1, 2 and 3 in onContextItemSelected; while a flag is false, that
     * ringtone action is ignored.
     */
    private boolean ringtoneWifiAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry of the item menu, and shareVisible keeps the share item
     * in the toolbar menu.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Toggled by the blinker runnable on each run to flip the time view's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntents whose intents differ only
     * in extras match each other, so the caller passes a fresh code from RequestCodes.next to keep
     * each item's intent separate.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and an optional title,
     * plus a nested PendingIntent that starts the manager loading Podcast12327_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent play = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }

        play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast12327_PlaylistManager.getActionPrefix());
        // A null or empty title leaves the TITLE extra out entirely rather than sending "".
        if (title != null && !title.isEmpty()) {
            play.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }

        Intent load = Podcast12327_PlaylistManager.createLoadIntent(context, "Podcast12327_playlist.json");
        play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load, 0));
        return play;
    }

    /**
     * Builds share text for one item, wrapped in R.string.listening_to. Title "Intro", artist
     * "Ann" and album "Live" give "Intro (Ann, Live) " followed by the URL. With no title only the
     * URL is used, and with neither, or a null item, the result is "".
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                trackTitle = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The bracket lists artist, album and date in that order, comma-separated,
                // skipping empty ones. For example, album "Live" with a date and no artist gives
                // "Intro (Live, <short date>)".
                if(hasArtist || hasAlbum || hasDate) {
                    trackTitle = trackTitle + " (";
                    if(hasArtist) {
                        trackTitle = trackTitle + artist;
                        if(hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if(hasDate) {
                            Date dateFormatter = DateParser.parse(date);
                            // A short date without the time.
                            trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dateFormatter.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        trackTitle = trackTitle + album;
                        if(hasDate) {
                            Date dateFormatter = DateParser.parse(date);
                            trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dateFormatter.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasDate) {
                        Date dateFormatter = DateParser.parse(date);
                        trackTitle = trackTitle + DateUtils.formatDateTime(this, dateFormatter.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle = trackTitle + ")";
                }

                // trackTitle starts as the non-empty title here, so this test always passes and a
                // single space always separates the text from the URI.
                if(trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }

                trackTitle = trackTitle + item.uri;
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // Callers test the result for length 0 to choose their own fallback text.
        return trackTitle.length() > 0 ? this.getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Checks storage access, then either applies the ringtone at once or asks for
     * WRITE_EXTERNAL_STORAGE, with the group as the request code so onRequestPermissionsResult
     * knows the type. The ids are stored first because the dialog and the permission result read
     * them later.
     */
    private void requestRingtonePermission(int group, int itemId) {
        this.pendingGroupId = group;
        this.pendingItemId = itemId;
        // This branch runs only when storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains it and only its
            // OK button sends the request; otherwise the request goes straight to the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // The pending ids stay set until the permission result arrives.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast12327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast12327.this.pendingGroupId);
                            return;
                        // Any answer other than OK, and cancelling the dialog, discards the
                        // pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Podcast12327.this.pendingGroupId = -1;
                            Podcast12327.this.pendingItemId = -1;
                            return;
                        default:
                            Podcast12327.this.pendingGroupId = -1;
                            Podcast12327.this.pendingItemId = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast12327.this.pendingGroupId = -1;
                        Podcast12327.this.pendingItemId = -1;
                    }
                });
            } else {
                // Request code 1, 2 or 3 comes back in onRequestPermissionsResult, which maps it
                // to the same ringtone type as the switch below.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
            // and 3 to TYPE_ALARM.
            switch(group) {
            case 1:
                this.setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(itemId, RingtoneManager.TYPE_ALARM);
            }

            // Cleared after a direct apply so a later settings result or permission result cannot
            // replay the same request.
            this.pendingGroupId = -1;
            this.pendingItemId = -1;
        }

    }

    /**
     * Starts the manager's LOAD of Podcast12327_playlist.json with a maximum age in milliseconds;
     * 86400000 is one day. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeStamp) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.action.LOAD", null, this, Podcast12327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12327_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeStamp);
        this.startService(intent);
    }

    /**
     * Final step of a track-info lookup. It clears the pending lookup at once, then on the handler
     * fills the dialog fields and opens dialog 2. Lookup callbacks call it, so the UI work is
     * posted rather than run where it was called.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingItem = null;
        this.currentLoader = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (id 3) before the info dialog opens.
                    Podcast12327.this.removeDialog(3);
                    String shoutcastInfoText = "";
                    // ShoutcastInfo.empty() is compared by identity as the "no stream data" value.
                    // With real data, the song title goes under the item title after a blank line,
                    // and a block of online state, current and unique listeners, peak, maximum and
                    // bitrate is built.
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            Podcast12327.this.trackInfoTitle = item.title + delimiter + delimiter + shoutcastInfo.getSongTitle();
                        } else {
                            Podcast12327.this.trackInfoTitle = item.title;
                        }

                        shoutcastInfoText = Podcast12327.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter + Podcast12327.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + delimiter + Podcast12327.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + delimiter + Podcast12327.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + delimiter + Podcast12327.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        Podcast12327.this.trackInfoTitle = item.title;
                    }

                    Podcast12327.this.trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for every item shown here.
                    Podcast12327.this.trackInfoArtist = "";
                    Podcast12327.this.trackInfoAlbum = "";
                    Podcast12327.this.trackInfoYear = "";
                    Podcast12327.this.trackInfoDescription = item.description;
                    Podcast12327.this.trackInfoScrollY = 0;
                    Podcast12327.this.showingTrackInfo = true;
                    Podcast12327.this.showDialog(2);
                    // A live stream that yielded no stream data is recorded in lastBadHtml, so the
                    // next info request for the same URI skips the network query through
                    // isNewHtml.
                    if(item.type.isLiveStream() && Podcast12327.this.isNewHtml(item.uri)
                            && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                        Podcast12327.this.lastBadHtml = item.uri;
                    }
                }
            });
        }

    }

    /**
     * Applies the mode to the service and the playlist when present, and stores its enum name
     * under REPEAT_MODE, which getSavedRepeatMode reads when a manager playlist is installed. A
     * null or empty statusText shows nothing: the menu items pass null and the repeat button
     * passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor stringToWrite = prefs.edit();
            if(stringToWrite != null) {
                stringToWrite.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference to disk before returning, so the saved mode is in
                // place before any later read.
                stringToWrite.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(statusText);
                this.toast.show();
            }
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; cancelling
     * the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for any non-null URI other than lastBadHtml. A null URI gives false, so it never starts
     * a stream query.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings. OK opens the system WRITE_SETTINGS
     * screen for this package with request code 50; onActivityResult then rechecks access and, if
     * granted, continues into requestRingtonePermission with the stored ids.
     */
    private void requestWriteSettingsPermission(int group, int itemId) {
        this.pendingGroupId = group;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                    Podcast12327.this.startActivityForResult(intent, 50);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                    Podcast12327.this.pendingGroupId = -1;
                    Podcast12327.this.pendingItemId = -1;
                    return;
                default:
                    Podcast12327.this.pendingGroupId = -1;
                    Podcast12327.this.pendingItemId = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast12327.this.pendingGroupId = -1;
                Podcast12327.this.pendingItemId = -1;
            }
        });
    }

    // Carries the service's current track and state over to the given playlist and hands it to the service.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new playlist is attached unchanged.
            Playlist otherPlaylist = this.audioService.getPlaylist();
            if(otherPlaylist != null) {
                Playlist.isLoggingEnabled();
                // If the service holds an object other than this.playlist, it must be the same
                // logical playlist or nothing is attached. If it is this.playlist itself, the
                // index transfer is skipped and only the state is copied.
                if(!otherPlaylist.equals(this.playlist)) {
                    if(!otherPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by equality and then by URI, and -1 is left when it is not found.
                    int trackIndex = otherPlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(otherPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own index
                    // untouched.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text and shows it in track_title. The view is looked up lazily; playTrack and
     * onStop clear the cached reference so the next call finds it again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for type 1 (ringtone), that the device has telephony. Any
     * failure shows a toast; otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps RingtoneManager values 1 (ringtone), 2 (notification) and 4 (alarm) to labels. Value 3
     * or any other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
        case 1:
            return this.getString(R.string.ringtone);
        case 2:
            return this.getString(R.string.notification_sound);
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case 4:
            return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Returns "podcast_event", built by lower-casing "Podcast" and adding "_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with name, manual source, the current shuffle mode, repeat OFF and the
     * episode screen set, but adds no tracks here. It hands the playlist to the manager's static
     * slot and asks the manager to expand it from the four resource arrays and save afterwards.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12327_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12327/podcast_playlist_25";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getSequenceMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12327_Episode";
        Playlist thePlaylist = expander.build();
        Podcast12327_PlaylistManager.setPlaylist(thePlaylist);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12327_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12327_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12327_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12327_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12327_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist and cache, then
     * restores the saved scroll row. It then consumes any auto-play request once: a track plays if
     * the service is stopped, or is paused on a different playlist.
     */
    private void refreshAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12327));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if(this.audioCacheService != null) {
                        adapter.setCache(this.audioCacheService);
                    }
                }
            }

            this.restoreScrollPosition();
            boolean isCurrentPlaylistPlaying;
            if(this.playlist != null && this.audioService != null) {
                // For example, autoPlayTrack 3 with the service paused on this same playlist does
                // not play, but is still reset to -1, so it never fires later.
                if(this.autoPlayTrack >= 0) {
                    isCurrentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylistPlaying) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    isCurrentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylistPlaying) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Prefers the playlist's mode, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getSequenceMode() {
        Playlist.ShuffleMode sequence = null;
        if(sequence == null) {
            if(this.playlist != null) {
                sequence = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                sequence = this.audioService.getShuffleMode();
            } else {
                sequence = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sequence;
    }

    /**
     * Reads listIndex from this activity's private preferences; a missing value gives 0, the top
     * of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPos);
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when the manager reports -1 because none is fully
     * visible), and with a playlist also its state name and current index. Called from onPause and
     * before a refresh.
     */
    private void savePlaybackState(){
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstVisible = listIndex != -1?listIndex:0;
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor stringToWrite = prefs.edit();
                if(stringToWrite != null) {
                    stringToWrite.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        stringToWrite.putString("playerState", this.playlist.state.name());
                        stringToWrite.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    stringToWrite.commit();
                }
            }
        }

    }

    /**
     * Sets the index on the playlist and takes the item through the adapter. Only when the item
     * and the service both exist does it hand the playlist to the service and send a play intent
     * for that position.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", position);
            if(this.audioCacheService != null) {
                // Cached progress is passed as SEEK_TO so playback resumes where it stopped; a
                // negative value means no saved position and is not sent.
                int seekTo = this.audioCacheService.getProgress(item.uri);
                if(seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                }
            }

            this.startService(playIntent);
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent also binds it; audioBinding
            // marks this so onStop unbinds.
            if(!this.audioBound) {
                this.audioBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * True only when both service and playlist exist and the service holds the same logical
     * playlist. Prev and next use it to choose the route, and AudioServiceReceiver uses it to
     * filter broadcasts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        } else {
            return true;
        }
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists. If it does not, refreshProgressVisible
     * stays true so onCreateOptionsMenu can start the spinner once the item is created.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        this.refreshProgressVisible = refreshItem == null;
    }

    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        this.refreshProgressVisible = false;
    }

    /**
     * The intent carries only the file name, so this.playlist is first published through the
     * manager's static slot for the SAVE action to read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.action.SAVE", null, this, Podcast12327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12327_playlist.json");
        Podcast12327_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes are ignored. The episode screen gets TRACK_INDEX and reads the list from
     * the manager's static slot, and the launch goes through AdLoader with a LaunchRequest rather
     * than startActivity.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if(itemIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast12327_Episode.class);
        // A running episode screen in this task is brought forward instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast12327_PlaylistManager.setPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds the per-item menu. Each group id names an action and each item id carries the list
     * position: 6 info, 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16
     * pause, 17 stop, 18 rewind, 19 delete and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.audioCacheService != null) {
                // Remote items that are not local files and not yet cached take the first branch,
                // built from the cache state; every other case takes the second branch, built from
                // the playlist's playback state.
                if(item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isCached(item.uri)) {
                    if(downloadEnabled) {
                        boolean canDownload = false;
                        if(this.audioCacheService != null) {
                            CacheItem.CacheState state = this.audioCacheService.getState(item.uri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. Download and play is also held back while the
                            // item is streaming.
                            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }

                        if(canDownload) {
                            if(this.audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = this.audioCacheService != null && this.audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if(downloading) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if(this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getState(item.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }

                    if(canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the service holds this same playlist and this position is its
                    // current index.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);

                    if(isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current item to be playing or paused, and rewind needs a
                    // service position above 0. A non-current item gets rewind only when the cache
                    // holds progress above 0 for it.
                    if(isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);

                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is shown for any item except the current one while it is Playing, so a
                    // paused current item can be resumed.
                    if(!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if(isCurrent) {
                        // Pause appears for Playing or Preparing and stop for any state but
                        // Stopped, both only on the current item.
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache holds a file for the item.
                    if(item != null && this.audioCacheService.isCached(item.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast12327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Request 50 comes back from the write-settings screen. If access is now granted and both
     * pending ids are set, the ringtone flow resumes at the storage check; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingGroupId != -1 && this.pendingItemId != -1) {
                    this.requestRingtonePermission(this.pendingGroupId, this.pendingItemId);
                }
            } else {
                this.pendingGroupId = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts at its
     * current index, or 0 without a playlist. Prev and next go to the service when it plays this
     * playlist; otherwise they only move this playlist's index and redraw.
     */
    @Override
    public void onClick(View clickedView) {
        Intent stopIntent;
        if(clickedView != null) {
            int id = clickedView.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    stopIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    stopIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    stopIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE. Only the playlist's mode changes here,
                // and the toast reports the new setting.
                if(this.getSequenceMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
                if(this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the next is ONE_TRACK.
                Playlist.RepeatMode nextRepeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(nextRepeat) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu, with the item id as the list
     * position. An id of -1 or an unknown group is passed to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        int position = menuItem.getItemId();
        if(position != -1) {
            int groupId = menuItem.getGroupId();
            switch(groupId) {
            case 1:
                // Groups 1 to 3 ask for write-settings access first when it is missing, then for
                // storage permission, and finally call setRingtone.
                if(this.ringtoneWifiAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            String trackTitle = this.buildTrackTitle(audioItem);
                            // An empty share text falls back to the listening-to line built from
                            // the defaultTitleId name.
                            if(trackTitle.length() == 0) {
                                trackTitle = this.getString(R.string.listening_to, ActivityIdResolver.getName(this, this.defaultTitleId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            default:
                AudioItem playlistItem;
                switch(groupId) {
                case 6:
                    if(this.playlist != null) {
                        playlistItem = this.playlist.getItem(position);
                        if(playlistItem != null) {
                            this.pendingItem = playlistItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11: // download & play
                    if(this.playlist != null) {
                        playlistItem = this.playlist.getItem(position);
                        if(playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                            // Each download and play request gets its own request code, so its
                            // PendingIntent does not replace one made for another item.
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = getPlayPendingIntent(this, this.playlist, position, playlistItem.title, requestCode);
                            if(playPendingIntent != null) {
                                if(this.audioCacheService != null) {
                                    // With the cache bound, it downloads the file and fires
                                    // playPendingIntent when done. Without a binding, the same
                                    // request goes as a DOWNLOAD intent with AUTOPLAY set to true
                                    // and the pending intent attached.
                                    this.audioCacheService.downloadFile(playlistItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                FirebaseTracker.logEvent(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        playlistItem = this.playlist.getItem(position);
                        if(playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(playlistItem.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        playlistItem = this.playlist.getItem(position);
                        if(playlistItem != null) {
                            this.audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 14:
                // Stream and Play share one path; playTrack then uses any cached copy or progress
                // the cache reports.
                case 15:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
                    break;
                case 16:
                    boolean pause = false;
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current item; otherwise the choice is ignored.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrent(position)) {
                            pause = true;
                        }

                        if(pause) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    boolean stop = false;
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrent(position)) {
                            stop = true;
                        }

                        if(stop) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    boolean allowed = false;
                    boolean rewind = false;
                    // For the current item in the service's playlist, it seeks to 0 and clears the
                    // cached progress. For any other item it only clears the cached progress.
                    // Either way the rows are redrawn.
                    if(this.audioService != null && this.playlist != null) {
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            allowed = true;
                        }

                        if(allowed) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            rewind = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            rewind = true;
                        }

                        if(rewind) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        playlistItem = this.playlist.getItem(position);
                        if(playlistItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", playlistItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the list and restores dialog, refresh and status state from the bundle, then gets
     * the playlist. An expandable one is loaded through the manager and arrives by broadcast; a
     * fixed one is built here from the resource arrays. A load the manager is already running is
     * not restarted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gettingTrackInfo = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast12327_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so it can skip
        // re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // AutoPlayTrack is read only on a fresh start; after recreation it stays -1, so the
            // track does not start again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if(!Podcast12327_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12327_track_types, R.array.Podcast12327_track_files);
            if(this.playlistExpandable) {
                this.needsRefreshAction = true;
                // The maximum age is one day unless the info dialog is open or a lookup was in
                // progress, in which case 0 is passed.
                long thePlaylist = !this.showingTrackInfo && !gettingTrackInfo?86400000L:0L;
                this.loadPlaylist(thePlaylist);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast12327/podcast_playlist_25";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast12327_track_files, R.array.Podcast12327_track_titles, R.array.Podcast12327_track_descriptions, R.array.Podcast12327_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = this.getSequenceMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12327_Episode";
                this.playlist = loaded.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is still loading, only a fresh start recomputes expandability; a
            // recreated screen keeps the values restored from the bundle.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12327_track_types, R.array.Podcast12327_track_files);
                this.needsRefreshAction = this.playlistExpandable;
            }

            if(Podcast12327_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager winMan = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = winMan.getDefaultDisplay();
        // The display rotation at creation is recorded in screenRotation.
        if(defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }

    }

    /**
     * These are managed dialogs, so onPrepareDialog fills them each time they are shown. Dialog 2
     * is the info view, whose OK and cancel both clear showingTrackInfo; dialog 3 is an
     * indeterminate spinner whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog d;
        Dialog baseResult;
        switch(dialogId) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            baseResult = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Podcast12327.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Podcast12327.this.showingTrackInfo = false;
                }
            }).create();
            d = baseResult;
            break;
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner acts only when a loader exists; it cancels the task,
                    // forgets the item and removes the dialog so a new request builds it again.
                    if(Podcast12327.this.currentLoader != null) {
                        Podcast12327.this.currentLoader.cancel(true);
                        Podcast12327.this.currentLoader = null;
                        Podcast12327.this.pendingItem = null;
                        Podcast12327.this.removeDialog(3);
                    }

                }
            });
            d = dialog;
            break;
        default:
            baseResult = super.onCreateDialog(dialogId);
            d = baseResult;
        }

        return d;
    }

    /**
     * The share item is kept only when shareVisible is true. The refresh item is kept only when
     * needsRefreshAction is true, and is then cached in refreshItem; a spinner requested earlier
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needsRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshProgressVisible) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so no result tries to open a dialog after the screen is gone.
     */
    @Override
    public void onDestroy() {
        if(this.currentLoader != null) {
            this.currentLoader.cancel(true);
            this.currentLoader = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track opens the episode screen only when the service holds this playlist and it
     * has a current index, and otherwise shows a toast. In both cases the item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                if(this.playlist != null && this.audioService != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int trackIndex = this.playlist.getCurrentIndex();
                    if(isCurrentPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast12327_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast12327_PlaylistManager.setPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row and state are saved before the expansion, so refreshAdapter can
                // scroll back to the same row when the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                FirebaseTracker.logEvent(ACTIVITY_TYPE, "Refresh", ACTIVITY_NAME);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String statusText = "";
                // Share text first uses the service's now-playing text plus the current URI. An
                // empty text, or one equal to R.string.no_track, is dropped, so with no usable
                // text and URI u the result is just u.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        statusText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(statusText.length() > 0) {
                            statusText = statusText + " ";
                        }

                        statusText = statusText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    statusText = this.buildTrackTitle(this.playlist.getCurrentItem());
                }

                if(statusText.length() == 0) {
                    statusText = this.getString(R.string.listening_to, ActivityIdResolver.getName(this, this.defaultTitleId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", statusText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled above fall through to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and playback state whenever the screen leaves the foreground, and
     * clears retainedInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section from the trackInfo fields. A section with empty text is
        // hidden along with its heading and line.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description text
                        // has its height.
                        final ScrollView trackInfoScroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(trackInfoScroll != null) {
                            trackInfoScroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoScroll.scrollTo(0, Podcast12327.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams query stream info unless
            // the URI is lastBadHtml, asset items read metadata from the asset file, and other
            // items use RemoteInfoTask. Each lookup ends in showTrackInfo, which closes this
            // spinner.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoListener streamListener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                // A null result marks the stream as failing and still shows the
                                // dialog without stream data.
                                if(shoutcastInfo == null) {
                                    Podcast12327.this.lastBadHtml = item.uri;
                                    Podcast12327.this.showTrackInfo(item, ShoutcastInfo.empty());
                                } else {
                                    Podcast12327.this.showTrackInfo(item, shoutcastInfo);
                                }

                            }
                        };
                        StreamInfoTask loader = new StreamInfoTask(streamListener);
                        this.currentLoader = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                            if(shoutcastInfo == null) {
                                Podcast12327.this.showTrackInfo(item, ShoutcastInfo.empty());
                            } else {
                                Podcast12327.this.showTrackInfo(item, shoutcastInfo);
                            }

                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(metadataListener);
                        this.currentLoader = assetLoader;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath;
                            // The asset path joins the playlist folder and the URI; folder "eps"
                            // and URI "a.mp3" give "eps/a.mp3", and a null or empty folder leaves
                            // the URI as it is.
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            } else {
                                assetPath = fileName;
                            }

                            assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentLoader = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast12327.this.showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteLoader = new RemoteInfoTask(metadataListener);
                        this.currentLoader = remoteLoader;
                        remoteLoader.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Podcast12327.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * The go-to-current item is visible under the same test its handler uses: the service holds
     * this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if(gotoItem != null) {
            boolean isCurrentPlaylistPlaying = false;
            if(this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int trackIndex = this.playlist.getCurrentIndex();
                if(isCurrentPlaylist && trackIndex != -1) {
                    isCurrentPlaylistPlaying = true;
                }
            }

            gotoItem.setVisible(isCurrentPlaylistPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone groups. A grant applies the pending item with the
     * matching type and a denial does nothing. The pending ids are cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    /**
     * For expandable playlists it reacts to the manager's stored status: EXPANDED starts a new
     * expansion and SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast12327_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onResume() { super.onResume(); }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the view
     * only while the info dialog shows; otherwise the key is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only when a lookup is pending, so its presence alone tells onCreate
        // that a lookup was running.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, binds the audio service unless it is bound or binding, and
     * starts and binds the cache service or reuses the existing binding. It then registers the
     * four local receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if(!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it outlives this binding.
        if(!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.cacheBound && this.audioCacheService != null) {
            // With the cache still bound, its files are selected and preloaded directly; the cache
            // receiver starts a CacheSyncTask when a LOADED broadcast names either file.
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.preload("Podcast12327_cache.dat");
        }

        if(this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if(this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

    }

    /**
     * Undoes onStart. The playlist is saved only when it is expandable and the manager is not
     * busy; then the sync task is cancelled, both services are unbound with their flags reset, the
     * adapter drops its cache, the cache is asked to save and every receiver is unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Podcast12327_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }

        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if(this.audioBound || this.audioBinding) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }

        // The adapter gives up its cache reference before the cache binding is released below.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        AudioCacheService.requestSave(this, this.audioCacheService);
        if(this.cacheBound || this.cacheStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCacheService = null;
        }

        if(this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing, then redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final void onCancelled() {
        }

        public CacheSyncTask() {

        }

        /**
         * Activity fields are read once at the start and the loop works on those copies. The loop
         * checks isCancelled on every item, so the cancel in onStop ends it early.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needsRefresh = false;
            Playlist pl = Podcast12327.this.playlist;
            AudioCacheService cache = Podcast12327.this.audioCacheService;
            AudioService audio = Podcast12327.this.audioService;
            if(pl != null && cache != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean allowMobile = StorageUtils.isDownloadAllowed();
                boolean isCurrentPlaylistPlaying;
                AudioItem playedItem;
                String uri;
                CacheItem item;
                boolean fileExists;
                CacheItem.CacheState state;
                CacheItem.CacheState newState;
                if(audio != null) {
                    isCurrentPlaylistPlaying = pl.isSamePlaylist(audio.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so
                    // isSameAs matches no item in this one.
                    playedItem = isCurrentPlaylistPlaying?audio.getCurrentItem():AudioItem.empty();
                    int count = pl.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = pl.getItem(i);
                        if(audioItem != null) {
                            uri = audioItem.uri;
                            boolean isPlayedItem = audioItem.isSameAs(playedItem);
                            if(cache.hasEntry(uri)) {
                                item = cache.getCacheItem(uri);
                                // An entry marked available becomes unavailable when its file is
                                // missing. A DOWNLOADED entry not marked available becomes
                                // available if its file exists, and otherwise returns to NONE.
                                // Without external storage every file counts as missing.
                                if(item.available) {
                                    fileExists = false;
                                    if(storageAvailable && cache != null && item.fileName != null && item.fileName.length() > 0) {
                                        String filePath = cache.getFilePath(item.fileName);
                                        File existingFile = new File(filePath);
                                        if(existingFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        cache.setAvailable(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if(storageAvailable && cache != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(cache.getFilePath(item.fileName));
                                        if(file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(fileExists) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                state = item.state;
                                // Queued items are downloaded only when
                                // StorageUtils.isDownloadAllowed permits it, and only if they are
                                // remote and not live streams.
                                if(allowMobile && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if(!isCurrentPlaylistPlaying || !isPlayedItem) {
                                        state = CacheItem.CacheState.STOPPED;
                                        cache.setState(uri, state);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // The item the service is playing is then marked STREAMING or PLAYING
                            // according to the service, or PAUSED; any other service state leaves
                            // the mark unchanged.
                            if(isCurrentPlaylistPlaying && isPlayedItem) {
                                if(audio.isPlaying()) {
                                    if(audio.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                        cache.setState(uri, newState);
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                        cache.setState(uri, newState);
                                    }

                                    needsRefresh = true;
                                } else if(audio.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    cache.setState(uri, newState);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued downloads and play marks
                    // are left as they are.
                    int count = pl.size();
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        playedItem = pl.getItem(i);
                        if(playedItem != null) {
                            uri = playedItem.uri;
                            if(cache.hasEntry(uri)) {
                                item = cache.getCacheItem(uri);
                                if(item.available) {
                                    fileExists = false;
                                    if(storageAvailable && cache != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(cache.getFilePath(item.fileName));
                                        if(file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        cache.setAvailable(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if(storageAvailable && cache != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(cache.getFilePath(item.fileName));
                                        if(file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(fileExists) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        state = CacheItem.CacheState.NONE;
                                        cache.setState(uri, state);
                                    }

                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if(Podcast12327.this.playlist != null) {
                AudioCacheService service = Podcast12327.this.audioCacheService;
            }

            return Boolean.valueOf(needsRefresh);
        }

        /**
         * Redraws only when the pass was not cancelled and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Boolean refreshAdapter) {
            if(!this.isCancelled() && refreshAdapter.booleanValue() && Podcast12327.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast12327.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Handles manager results. NOT_LOADED falls back to expanding from the resources; EXPANDED and
     * LOADED install the manager's static playlist; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handToService = false;
            if(!"com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Podcast12327.this.expandPlaylist();
                } else if("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // handToService is decided before the playlist field changes, by comparing the
                    // service's playlist with the old one; a service holding no playlist also
                    // qualifies.
                    if(Podcast12327.this.audioService != null && (Podcast12327.this.audioService.getPlaylist() == null || Podcast12327.this.audioService.getPlaylist().isSamePlaylist(Podcast12327.this.playlist))) {
                        handToService = true;
                    }

                    Playlist.RepeatMode repeatMode = Podcast12327.this.getSavedRepeatMode();
                    // The shuffle mode is read before this.playlist is replaced, so the old
                    // playlist's mode carries over to the new one.
                    Playlist.ShuffleMode shuffleMode = Podcast12327.this.getSequenceMode();
                    Playlist expandedPlaylist = Podcast12327_PlaylistManager.getPlaylist();
                    if(expandedPlaylist != null) {
                        // The saved repeat mode is reapplied on every install, so a repeat mode
                        // chosen earlier survives a reload.
                        Podcast12327.this.playlist = expandedPlaylist;
                        Podcast12327.this.playlist.repeatMode = repeatMode;
                        Podcast12327.this.playlist.shuffleMode = shuffleMode;
                        Podcast12327.this.attachPlaylistToService(Podcast12327.this.playlist);
                        Podcast12327.this.refreshAdapter();
                        if(handToService) {
                            Podcast12327.this.audioService.setPlaylist(Podcast12327.this.playlist);
                            Podcast12327.this.audioService.playerType = 2;
                        }

                        Podcast12327.this.supportInvalidateOptionsMenu();
                    }

                    // The spinner is hidden even when the manager returned no playlist.
                    Podcast12327.this.hideRefreshProgress();
                } else if("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    ;
                } else if("com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        // Enum valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                        // not define.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                        case ERROR_EXPANDING:
                            Podcast12327.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                        }
                    }
                }

            } else {
                // The LOADED path applies the same handover test as EXPANDED, then also writes the
                // playlist back through savePlaylist.
                if(Podcast12327.this.audioService != null && (Podcast12327.this.audioService.getPlaylist() == null || Podcast12327.this.audioService.getPlaylist().isSamePlaylist(Podcast12327.this.playlist))) {
                    handToService = true;
                }

                Playlist.RepeatMode repeatMode = Podcast12327.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast12327.this.getSequenceMode();
                Playlist loadedPlaylist = Podcast12327_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null) {
                    Podcast12327.this.playlist = loadedPlaylist;
                    Podcast12327.this.playlist.repeatMode = repeatMode;
                    Podcast12327.this.playlist.shuffleMode = shuffleMode;
                    Podcast12327.this.attachPlaylistToService(Podcast12327.this.playlist);
                    Podcast12327.this.refreshAdapter();
                    Podcast12327.this.savePlaylist();
                    if(handToService) {
                        Podcast12327.this.audioService.setPlaylist(Podcast12327.this.playlist);
                        Podcast12327.this.audioService.playerType = 2;
                    }

                    Podcast12327.this.supportInvalidateOptionsMenu();
                }

            }
        }
    }

    /**
     * STATUS_CHANGE always redraws the list. DOWNLOADED and ALREADY_IN_CACHE redraw only for URIs
     * in this playlist, and DELETED shows a toast for such URIs. LOADED for either cache file
     * restarts the sync task, and ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast12327.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && Podcast12327.this.playlist != null && Podcast12327.this.playlist.indexOfUri(fromUri) != -1) {
                    RecyclerView.Adapter adapter = Podcast12327.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && Podcast12327.this.playlist != null) {
                    int trackIndex = Podcast12327.this.playlist.indexOfUri(fromUri);
                    if(trackIndex != -1) {
                        Toast.makeText(Podcast12327.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12327_cache.dat"))) {
                    // Any running sync task is cancelled first, so only one pass works on the
                    // newly loaded cache.
                    if(Podcast12327.this.loadTask != null) {
                        Podcast12327.this.loadTask.cancel(true);
                    }

                    Podcast12327.this.loadTask = new CacheSyncTask();
                    if(Podcast12327.this.loadTask != null) {
                        Podcast12327.this.loadTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = Podcast12327.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                ;
            } else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast12327.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * redraws the list, POSITION_CHANGED moves the seek bar and time text when a seek bar exists,
     * and ERROR puts its message in the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Podcast12327.this.isPlayingCurrentPlaylist()) {
                if("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast12327.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Podcast12327.this.seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                        Podcast12327.this.seekBar.setProgress(progress);

                        if(Podcast12327.this.timeView == null) {
                            Podcast12327.this.timeView = (TextView)Podcast12327.this.findViewById(R.id.time_current);
                        }

                        if(Podcast12327.this.timeView != null) {
                            Podcast12327.this.timeView.setText(TimeFormatter.formatTime(progress));
                        }
                    }
                } else if("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    ;
                } else if(!"com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if(message != null) {
                            Podcast12327.this.setStatusText(message);
                        }
                    }

                }
            }
        }
    }

    /**
     * Each run flips the time view between visible and invisible; nothing happens while timeView
     * is null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Podcast12327.this.timeView != null) {
                if(Podcast12327.this.blinkVisible) {
                    Podcast12327.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast12327.this.timeView.setVisibility(View.INVISIBLE);
                }

                Podcast12327.this.blinkVisible = !Podcast12327.this.blinkVisible;
            }

        }
    });
    /**
     * On connect it adopts the service's playlist object when that playlist is non-empty and the
     * same logical list, or gives an empty or missing one this playlist. Then it restarts the
     * cache sync and consumes any auto-play request. Unlike refreshAdapter, it plays without
     * checking the service state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, which holds a reference to the service
            // object itself.
            Podcast12327.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Podcast12327.this.audioBound = true;
            if(Podcast12327.this.playlist != null && Podcast12327.this.audioService != null) {
                Playlist otherPlaylist = Podcast12327.this.audioService.getPlaylist();
                if(otherPlaylist != null && otherPlaylist.size() != 0) {
                    if(Podcast12327.this.playlist.isSamePlaylist(otherPlaylist)) {
                        Podcast12327.this.playlist = otherPlaylist;
                        Podcast12327.this.audioService.playerType = 2;
                        Podcast12327.this.audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)Podcast12327.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    Podcast12327.this.audioService.setPlaylist(Podcast12327.this.playlist);
                    Podcast12327.this.audioService.playerType = 2;
                    Podcast12327.this.audioService.setActive(true);
                }

                if(Podcast12327.this.loadTask != null) {
                    Podcast12327.this.loadTask.cancel(true);
                }

                Podcast12327.this.loadTask = new CacheSyncTask();
                if(Podcast12327.this.loadTask != null) {
                    Podcast12327.this.loadTask.execute(new Void[0]);
                }

                if(Podcast12327.this.autoPlayTrack >= 0) {
                    Podcast12327.this.playTrack(Podcast12327.this.autoPlayTrack);
                    Podcast12327.this.autoPlayTrack = -1;
                    Podcast12327.this.autoPlayPending = false;
                } else if(Podcast12327.this.autoPlayPending) {
                    Podcast12327.this.playTrack(0);
                    Podcast12327.this.autoPlayPending = false;
                }
            }

            Podcast12327.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Podcast12327.this.audioBound = false;
        }
    };
    /**
     * On connect it selects and preloads the cache files, reactivates the service if it plays this
     * playlist, hands the adapter the cache and restarts the sync task. On disconnect the
     * adapter's cache is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast12327.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Podcast12327.this.cacheBound = true;
            Podcast12327.this.audioCacheService.selectFile("audio_cache.dat");
            Podcast12327.this.audioCacheService.preload("Podcast12327_cache.dat");
            if(Podcast12327.this.audioService != null && Podcast12327.this.playlist != null && Podcast12327.this.playlist.isSamePlaylist(Podcast12327.this.audioService.getPlaylist())) {
                Podcast12327.this.audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)Podcast12327.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(Podcast12327.this.audioCacheService);
            }

            if(Podcast12327.this.loadTask != null) {
                Podcast12327.this.loadTask.cancel(true);
            }

            Podcast12327.this.loadTask = new CacheSyncTask();
            if(Podcast12327.this.loadTask != null) {
                Podcast12327.this.loadTask.execute(new Void[0]);
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast12327.this.cacheBound = false;
            Podcast12327.this.cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast12327.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }

        }
    };
    /**
     * Copies the service position to the seek bar and time text, showing 0:00 when the position is
     * -1. It reschedules itself every 1000 ms while the service plays, and stops when playback
     * stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Podcast12327.this.audioService != null && Podcast12327.this.seekBar != null) {
                int position = Podcast12327.this.audioService.getPosition();
                if(position != -1) {
                    Podcast12327.this.seekBar.setProgress(position);
                    if(Podcast12327.this.timeView == null) {
                        Podcast12327.this.timeView = (TextView)Podcast12327.this.findViewById(R.id.time_current);
                    }

                    if(Podcast12327.this.timeView != null) {
                        Podcast12327.this.timeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    Podcast12327.this.seekBar.setProgress(position);
                    if(Podcast12327.this.timeView == null) {
                        Podcast12327.this.timeView = (TextView)Podcast12327.this.findViewById(R.id.time_current);
                    }

                    if(Podcast12327.this.timeView != null) {
                        Podcast12327.this.timeView.setText("0:00");
                    }
                }

                if(Podcast12327.this.audioService.isPlaying()) {
                    Podcast12327.this.seekBar.postDelayed(Podcast12327.this.progressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * A swatch of -1 is ignored, which keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout that onCreate searches for the list, title and ad views.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
