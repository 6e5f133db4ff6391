/*
 * Shows one podcast's episode list, drives playback through a bound audio service and keeps each
 * row's download state in step with a bound audio cache service. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Podcast22505_PlaylistManager. The
 * manager's results arrive as local broadcasts that replace the playlist and push it to the
 * adapter and the service. onStart binds both services and registers the receivers, and onStop
 * undoes this, so service calls belong between the two. Row menus and buttons become service
 * intents, cache calls or permission-gated ringtone requests, and background metadata tasks fill a
 * track info dialog.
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
 * Acts as its own button, row click, row menu and adapter listener, which is why
 * updatePlaylistAdapter passes this three times when it builds the PlaylistAdapter.
 * CacheSyncTask.doInBackground reads the playlist and service fields from a background thread.
 */
public class Podcast22505 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * Preparing the progress dialog id starts a metadata fetch, and the info dialog id shows the
     * result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3, which double as ringtone kinds.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Gates the download and download-and-play row menu entries. Being static, one value is shared
     * by every instance of this screen.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. It is not cleared in
     * onServiceDisconnected or onStop, so a non-null value alone does not mean the service is
     * still bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Set in the cache connection and nulled in onStop after the unbind. Code that may run outside
     * the bound window checks it for null and falls back to start-service intents.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one cache sync this screen tracks. startCacheSync cancels it before replacing it, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated track info layout, created in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Scroll offset of the info dialog. It is carried across recreation and reset to 0 when fresh
     * info arrives.
     */
    int savedScrollY;
    /**
     * These strings are what the info dialog shows: showTrackInfo fills them, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides each section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null while the progress dialog is meant to be up. It
     * is saved as a parcelable so a recreated screen restarts the fetch, and cleared by
     * showTrackInfo, a cancel, a failed asset open or onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose info request failed. It is written from the stream task's
     * callbacks, and volatile makes those writes visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the manager must load or
     * expand. It decides whether onStop saves and onRestart reloads, and it survives recreation
     * under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist. onCreate sets
     * it false, and onServiceConnected and updatePlaylistAdapter clear it after acting.
     */
    private boolean playFirstOnConnect;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu has not been built or has no refresh action.
     * showRefreshProgress records a spinner request made while it is null.
     */
    private MenuItem refreshItem;
    private boolean showRefreshProgress;
    /**
     * Whether the menu keeps the refresh item; it is set when the playlist is expandable and
     * survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be showing. OK and cancel on that dialog clear it,
     * and it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. Manager broadcasts replace it, and so does the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Last text given to setTrackTitle, saved under StatusText and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate resolves it; the share fallback text names this screen through it.
     */
    int componentId = -1;
    /**
     * The ringtone request kind (1 ringtone, 2 notification, 3 alarm) and the row index, kept
     * across the permission and settings round trips. A value of -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int lastFlags = -536870913;
    private int baseFlags = -536870913;
    /**
     * Both bind flags decide whether onStop must unbind; a bind that was requested but has not
     * connected yet still counts.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread along with the activity, so the runnables that showTrackInfo and
     * the fetch failure paths post here run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no request.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles this screen's playlist with whatever the service already holds, then starts a
        // cache sync and acts on any pending autoplay request. The menu is invalidated last so the
        // go-to-current-track item reflects the new binding.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference is read; the null check below
            // also covers a reference that yields null.
            Podcast22505.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast22505.this.audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist matches replaces the local one,
                // so the screen and the service share one object and its current index. A
                // non-empty different playlist is left alone, so other playback keeps its queue.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class sets playerType to 2, the same value that
                        // is sent as the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The sync also runs here because, once the audio service is present, it
                // reconciles the current row's play state, which the cache-only pass skips.
                startCacheSync();

                // A track index from the launching intent takes precedence over
                // playFirstOnConnect. Both are cleared afterwards so a later reconnect does not
                // start playback again.
                // Ongoing playback is not interrupted.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist makes canAutoPlay true, so an
                // autoPlayTrack of 4 plays row 4 of this list. A service paused on this same
                // playlist makes it false, and only the request is cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playFirstOnConnect = false;
                }

            }

            // Triggers onPrepareOptionsMenu, which shows go-to-current-track only when the service
            // holds this playlist and that playlist has a current index.
            Podcast22505.this.supportInvalidateOptionsMenu();
        }

        // Only the bound flag drops; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast22505.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Podcast22505.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast22505.this.cacheServiceBound = true;
            // Calls selectFile with the shared audio_cache.dat and preload with this screen's
            // cache file. A LOADED broadcast naming either file later starts another sync and list
            // redraw.
            Podcast22505.this.audioCacheService.selectFile("audio_cache.dat");
            Podcast22505.this.audioCacheService.preload("Podcast22505_cache.dat");
            // Marks the audio service active again when it already plays this screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) Podcast22505.this.recyclerView.getAdapter();
            if (adapter != null) {
                // Gives the rows access to cache state; onServiceDisconnected and onStop pass null
                // instead.
                adapter.setCache(audioCacheService);
            }

            // Each call cancels the previous task and creates a new one, which onStop cancels.
            startCacheSync();

        }

        // Drops the snapshot and the adapter's cache, but audioCacheService itself keeps its
        // reference until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast22505.this.cacheServiceBound = false;
            Podcast22505.this.cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast22505.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }

        }
    };
    /**
     * Each run flips the current-time view between visible and invisible. blinkVisible starts
     * false, so the first run hides it. Nothing happens while the view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast22505.this.currentTimeView != null) {
                if (Podcast22505.this.blinkVisible) {
                    Podcast22505.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast22505.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Podcast22505.this.blinkVisible = !Podcast22505.this.blinkVisible;
            }

        }
    });
    /**
     * Polls the service position into the seek bar and time label. A position of -1 means none, so
     * the bar gets -1 and the label reads 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast22505.this.audioService != null) {
                if (Podcast22505.this.seekBar != null) {
                    int position = Podcast22505.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast22505.this.seekBar.setProgress(position);
                        Podcast22505.this.setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        Podcast22505.this.seekBar.setProgress(position);
                        Podcast22505.this.setCurrentTime("0:00");
                    }
                    // Keep refreshing once a second while audio is playing
                    if (Podcast22505.this.audioService.isPlaying()) {
                        // The runnable reposts itself only while playing, so a pause or stop ends
                        // the chain at the next tick. The chain also ends when seekBar or
                        // audioService is null.
                        Podcast22505.this.seekBar.postDelayed(Podcast22505.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PendingIntent matching ignores extras, so callers pass a fresh request code
     * (RequestCodes.next in the download-and-play path) to keep one track's play intent from
     * standing in for another. Flags 0 means an existing match is returned with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY command for AudioService with the track index, player type, playlist id,
     * manager prefix and optional title. It also carries a PendingIntent that starts the playlist
     * manager's load of the saved JSON file. A null playlist omits only the id.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }

        String prefix = Podcast22505_PlaylistManager.getPrefix();
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }

        String playlistFileName = "Podcast22505_playlist.json";
        Intent intentPlaylist = Podcast22505_PlaylistManager.buildLoadIntent(context, playlistFileName);
        // Each call takes a new request code, so the nested load PendingIntent is a separate
        // entry.
        PendingIntent pendingPlaylist = PendingIntent.getService(context, RequestCodes.next(), intentPlaylist, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pendingPlaylist);
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" from the parts present, then wraps it in
     * listening_to. Example: title "Intro", no artist, album "S1", no date and uri "ep1.mp3" give
     * "Intro (S1) ep1.mp3". With no title the text is just the uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses appear only when artist, album or date is present. The album is
                // preceded by a comma only when an artist came first.
                if (hasArtist || hasAlbum || hasDate) {
                    String buf = title + " (";
                    if (hasArtist) {
                        buf = buf + artist;
                        if (hasAlbum) {
                            buf = buf + ", " + album;
                        }

                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            // Dates are parsed by DateParser and formatted by DateUtils as an
                            // abbreviated date with no time part.
                            buf = buf + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        buf = buf + album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            buf = buf + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        buf = buf + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = buf + ")";
                }

                // The title is non-empty on this path, so a single space always separates it from
                // the uri.
                nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The text is wrapped in the listening_to resource. An item with no title and no uri
        // yields an empty string, so callers can fall back to the app name.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Storage step of the ringtone flow. It records the pending kind and row first, because a
     * permission answer arrives later in onRequestPermissionsResult. When the permission is
     * already granted, it sets the ringtone at once and clears the pair.
     */
    private void requestStorageThenSetRingtone(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The string starts as the permission name, which the direct request uses. The
            // rationale branch overwrites it with the dialog message.
            String string = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                string = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any outcome other than positive clears the pending pair.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, so the
                                // kind recorded above travels on to onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast22505.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast22505.this.pendingRequestCode);
                                return;
                            default:
                                Podcast22505.this.pendingRequestCode = -1;
                                Podcast22505.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast22505.this.pendingRequestCode = -1;
                                Podcast22505.this.pendingTrackIndex = -1;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast22505.this.pendingRequestCode = -1;
                        Podcast22505.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(string, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{string}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to RINGTONE, 2 to NOTIFICATION and 3
            // to ALARM. Any other code sets nothing but still clears the pair.
            switch (requestCode) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass either 0 or 86400000 ms (24
     * × 60 × 60 × 1000, one day) as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.action.LOAD", null, this, Podcast22505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast22505_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * May be called from a metadata task callback. It clears the task and pending item at once,
     * then posts the field updates and dialog switch to the main-thread handler. showDialog then
     * runs onPrepareDialog, which renders these fields.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it creates and prepares a fresh one.
                    Podcast22505.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String metadata;
                    // Only info that is non-null and not the same reference ShoutcastInfo.empty()
                    // returns builds the stream block. Otherwise the title is the item's own, and
                    // the block is empty, which hides that section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Morning show" and song title "News" give "Morning
                        // show", two line separators, then "News". An empty song title leaves just
                        // the item title.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            metadata = item.title;
                            Podcast22505.this.trackInfoTitle = metadata + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            Podcast22505.this.trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online. The block then lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        metadata = shoutcastInfo.status != 0 ? Podcast22505.this.getString(R.string.metadata_status_online) : Podcast22505.this.getString(R.string.metadata_status_offline);
                        String currentListeners = Podcast22505.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners = Podcast22505.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListeners = Podcast22505.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrate = Podcast22505.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        StringBuilder builder = new StringBuilder();
                        Podcast22505.this.trackInfoShoutcast = builder.append(metadata).append(lineSeparator).append(currentListeners).append(lineSeparator).append(peakListeners).append(lineSeparator).append(maxListeners).append(lineSeparator).append(bitrate).toString();
                    } else {
                        Podcast22505.this.trackInfoTitle = item.title;
                        Podcast22505.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied on every result, so onPrepareDialog hides
                    // those three sections.
                    Podcast22505.this.trackInfoArtist = "";
                    Podcast22505.this.trackInfoAlbum = "";
                    Podcast22505.this.trackInfoYear = "";
                    Podcast22505.this.trackInfoDescription = item.description;
                    // A fresh result opens scrolled to the top; only recreation restores a saved
                    // offset.
                    Podcast22505.this.savedScrollY = 0;
                    Podcast22505.this.showingTrackInfo = true;
                    Podcast22505.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Podcast22505.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to the service and the local playlist, stores its name for savedRepeatMode,
     * and shows the message if one is given. Menu callers pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // The preference file name and key must match savedRepeatMode, which reads them back when
        // a playlist arrives from the manager.
        String prefName = "com.mivorio.dev430593.app473830.SoundBoardActivity";
        String prefKey = "REPEAT_MODE";
        SharedPreferences sharedPreferences = this.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefKey, repeatMode.name());
                // commit writes synchronously on the calling thread; its boolean result is not
                // checked.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                // The toast is made once with empty text and reused; setText replaces the message
                // on each call.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null uri other than the last failing stream uri; a null lastBadHtml makes
     * every non-null uri count as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Settings step of the ringtone flow, used when canWriteSettings is false. It records the
     * pending pair, and the positive button opens the write-settings screen. onActivityResult then
     * picks the pair up and continues with the storage step.
     */
    private void requestSettingsThenSetRingtone(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri scopes the settings screen to this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                        Podcast22505.this.startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast22505.this.pendingRequestCode = -1;
                        Podcast22505.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Podcast22505.this.pendingRequestCode = -1;
                        Podcast22505.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast22505.this.pendingRequestCode = -1;
                Podcast22505.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Looks the view up lazily and caches it. playTrack and onStop reset the cache, so the next
     * call finds the view again. The text is stored even when the view is missing.
     */
    private void setTrackTitle(String detail) {
        this.statusText = detail;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(detail);
        }

    }

    /**
     * Starts one row. The local playlist's index moves first and the row's item comes from the
     * adapter. Nothing is sent unless both the item and the service exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            // The service receives this screen's playlist and becomes active before the play
            // command arrives.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                String uri = audioItem.uri;
                // Any stored progress of 0 or more is sent as SEEK_TO, so a row at 0 starts from
                // the beginning. A negative value sends no seek.
                int prog = this.audioCacheService.getProgress(uri);
                if (prog >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", prog);
                }
            }

            // The service is started before the bind, so the play command is delivered even if
            // binding completes later. The bind happens only when the service is not already
            // bound.
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists and the row is valid. It
     * then refuses live streams, and type 1 (RingtoneManager.TYPE_RINGTONE) on devices without
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // The message names the kind through getRingtoneTypeName, so the type must
                        // be one that method accepts.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps RingtoneManager types to labels: 1 is ringtone, 2 notification sound and 4 alarm sound.
     * Type 3, and any value not listed, throws IllegalArgumentException with "Invalid type: " and
     * the number.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        String value;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                value = this.getString(id);
                break;
            case 2:
                id = R.string.notification_sound;
                value = this.getString(id);
                break;
            case 3:
            default:
                value = "Invalid type: " + String.valueOf(type);
                throw new IllegalArgumentException(value);
            case 4:
                id = R.string.alarm_sound;
                value = this.getString(id);
        }

        return value;
    }

    /**
     * Returns "podcast_event", the lowercased "Podcast" followed by "_event".
     */
    private static String getEventName() {
        String eventName = "Podcast";
        String eventNameLowercase = eventName.toLowerCase();
        String eventSuffix = "_event";
        return eventNameLowercase + eventSuffix;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. A skeleton with
     * name, source, modes and detail screen becomes the manager's current playlist before the
     * EXPAND command. The manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast22505_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast22505/podcast_playlist_30";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.currentShuffleMode();
        // OFF is only the skeleton's mode; PlaylistManagerReceiver replaces it with the saved
        // repeat mode when the expanded playlist arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast22505_Episode";
        Podcast22505_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22505_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22505_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22505_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22505_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast22505_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until the receiver hides it on PLAYLIST_EXPANDED or ERROR_EXPANDING,
        // or until onStop hides it.
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, and after that only swaps its playlist and cache. It then
     * restores the saved scroll position. When the service is already bound, it also handles a
     * pending autoplay request the same way onServiceConnected does.
     */
    private void updatePlaylistAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                // The podcast row layout is fixed here, and the activity is passed as item click,
                // context menu and adapter listener.
                adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast22505);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            // Runs on every playlist update, so a refreshed list jumps back to the saved first
            // visible row.
            restoreListPosition();
            if (playlist != null && audioService != null) {
                boolean playingCurrentPlaylist;
                // autoPlayTrack wins over playFirstOnConnect. After either branch both requests
                // end cleared, and with neither pending the method returns.
                if (autoPlayTrack >= 0) {
                    playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule as canAutoPlay in onServiceConnected: play when stopped, or when
                    // paused on a different playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (playFirstOnConnect) {
                    playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                playFirstOnConnect = false;
            }

        }
    }

    /**
     * The mode setRepeatMode stored under REPEAT_MODE; OFF when none is stored.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        String name = this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
        // neither exists.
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
     * Reads listIndex from this activity's private preferences, 0 when unset, and scrolls there.
     * Without a layout manager nothing moves.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = this.getPreferences(0);
        if (sharedPrefs != null) {
            String key = "listIndex";
            int listIndex = sharedPrefs.getInt(key, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, storing -1 (no fully visible row) as 0. When a playlist
     * exists it also saves the playlist's state name and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds the same playlist as this screen, whether or not it is
     * playing. It is false when either side is missing, so callers may use audioService right
     * after a true result.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playlistPlaying;
        if (audioService != null && playlist != null) {
            playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            playlistPlaying = false;
        }

        return playlistPlaying;
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony;
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasTelephony = false;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String mountState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mountState);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered, and onCreateOptionsMenu applies it once the item is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }

    }

    /**
     * Also clears any remembered request, so a menu built later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        showRefreshProgress = false;
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is installed there just
     * before the SAVE command.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.action.SAVE", null, this, Podcast22505_PlaylistManager.class);
        String playListSaveFileName = "Podcast22505_playlist.json";
        saveIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", playListSaveFileName);
        Podcast22505_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Checks on disk for the file at the path the cache service gives for the name. It is false
     * for a missing service or a null or empty name, and it runs inside CacheSyncTask on a
     * background thread.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service holds a different playlist, nothing is handed over. If it holds none, the new
     * playlist goes over as is.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's object equals this screen's current playlist, the index
                // search is skipped; state copying and hand-over still happen.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3, but the refreshed list moved that
                    // episode to index 5. getItem(3) no longer matches the current item, indexOf
                    // finds 5, and the new playlist's current index becomes 5. If neither the item
                    // nor its uri is found, the index stays -1 and the current index is left as
                    // is.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the service's playback state, which the row menu reads
                // for the play, pause and stop entries.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, applied to the current-time label.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Each call cancels the running sync with interruption before starting a new one. A sync
     * cancelled before it finishes gets onCancelled instead of onPostExecute.
     */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Negative indexes are ignored. The playlist reaches
     * the episode screen through Podcast22505_PlaylistManager, not as an intent extra.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // CLEAR_TOP clears any screens above an existing episode screen in this task. The launch
        // goes through AdLoader with a LaunchRequest rather than startActivity.
        Intent intent = new Intent(this, Podcast22505_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Playlist playlist = this.playlist;
        Podcast22505_PlaylistManager.setCurrentPlaylist(playlist);
        LaunchRequest request = new LaunchRequest(this, intent);
        AdLoader.launch(this, request);
    }

    /**
     * Builds the row menu. The group id picks the action in onContextItemSelected, and the item id
     * carries the row index. Uncached remote files that are not live streams get download,
     * download-and-play, cancel, stream, pause, stop and rewind entries. Other items get play,
     * pause, stop, rewind and delete. Share is added last when enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 is the track info entry, which onContextItemSelected handles outside its
                // switch.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service no playback entries are offered, only info and share.
            if (this.audioCacheService != null) {
                boolean isCurrentTrack;
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() && !this.audioCacheService.isCached(audioItem.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing. Example: a STREAMING file passes this test but gets only
                        // plain download, since download-and-play is hidden while streaming.
                        boolean canDownload = this.audioCacheService != null
                                && (state = this.audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fileNameDownloadInProgress = audioItem.uri;
                    if (this.audioCacheService != null && this.audioCacheService.getState(fileNameDownloadInProgress) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String fileNamePlay = audioItem.uri;
                    CacheItem.CacheState playState;
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded or playing; a queued file can still be streamed.
                    boolean canStream = this.audioCacheService != null
                            && (playState = this.audioCacheService.getState(fileNamePlay)) != CacheItem.CacheState.STREAMING
                            && playState != CacheItem.CacheState.DOWNLOADING
                            && playState != CacheItem.CacheState.DOWNLOADED
                            && playState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service holds this playlist and the
                    // row is that playlist's current index.
                    isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex);

                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current row to be playing or paused, and rewind also needs a
                    // position above 0. Other rows offer rewind when the cache holds progress
                    // above 0.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex);

                    // This branch reads playback state from the local playlist rather than from
                    // the service. Play is offered unless this row is current and Playing.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered in every state other than Stopped, Preparing included.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for files the cache reports as cached.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The screen title resource doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast22505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Podcast";
        return activityType;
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored and the
     * permission is checked again. When it is granted and a pair is pending, the flow moves on to
     * the storage step; otherwise the pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            boolean ableToWrite = this.canWriteSettings();
            if (ableToWrite) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageThenSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play, pause and stop need a service reference. Previous and
     * next go to the service when it holds this playlist. Shuffle and repeat change modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    // Logs a Podcast/Play analytics event for this screen.
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast22505");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // When the service does not hold this playlist, previous and next act on the
                    // local playlist and the list redraws; no playback starts here.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE: SEQUENTIAL becomes SHUFFLE, and SHUFFLE
                // or any other mode becomes SEQUENTIAL. Only the local playlist changes, and the
                // toast reports the new mode.
                Playlist.ShuffleMode currentMode = this.currentShuffleMode();
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (currentMode == newMode) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
                if (this.playlist != null) {
                    this.playlist.shuffleMode = newMode;
                }
                Toast.makeText(this, newMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or mode as OFF. Each step goes through setRepeatMode with a toast message.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatingCurrent = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(repeatMode, repeatingCurrent);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatingAll = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(repeatMode, repeatingAll);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String repeatOff = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(repeatMode, repeatOff);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches row menu actions by group id, with the item id as the row index. An item id of -1
     * goes to super, group 6 starts the info fetch, and groups outside the switch go to super.
     * Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                // Set by play-type actions, so that one analytics event is logged after the
                // switch.
                boolean trackPlayEvent = false;
                switch (groupId) {
                    case 1:
                        // Ringtone kinds need write-settings permission first and storage second.
                        // canWriteSettings picks the starting step, and the same kind number
                        // travels through both.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStorageThenSetRingtone(1, itemId);
                            } else {
                                this.requestSettingsThenSetRingtone(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStorageThenSetRingtone(2, itemId);
                            } else {
                                this.requestSettingsThenSetRingtone(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStorageThenSetRingtone(3, itemId);
                            } else {
                                this.requestSettingsThenSetRingtone(3, itemId);
                            }
                        }
                        break;
                    // Shares text from buildNowPlayingText, falling back to listening_to with this
                    // screen's name when the item has neither title nor uri.
                    case 4:
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(itemId);
                                if (shareItem != null) {
                                    String shareText = this.buildNowPlayingText(shareItem);
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, ActivityIdResolver.getName(this, this.componentId));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download and play: a play PendingIntent with a fresh request code goes along
                    // with the download. It goes through the bound cache service or, when unbound,
                    // a DOWNLOAD start command with AUTOPLAY extras. Live streams and non-remote
                    // items are skipped.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem downloadItem = this.playlist.getItem(itemId);
                            if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, downloadItem.title, requestCode);
                                // A null PendingIntent shows the service error toast instead of
                                // downloading.
                                if (playIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(downloadItem.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", downloadItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                                        this.startService(downloadIntent);
                                    }
                                    trackPlayEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download without autoplay, through the bound service or a start
                    // command when the cache service is not bound.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem downloadItem = this.playlist.getItem(itemId);
                            if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.download(downloadItem.uri, false);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem cancelItem = this.playlist.getItem(itemId);
                            if (cancelItem != null) {
                                this.audioCacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                        break;
                    // Stream and play both go through playTrack, which seeks to any saved cache
                    // progress.
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        trackPlayEvent = true;
                        break;
                    // Pause and stop act only on the row that is the service's current track in
                    // this playlist; any other row is ignored.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Rewind on the current track seeks the player to 0 and resets stored
                    // progress. On any other row it resets only stored progress, which needs the
                    // cache service. The list redraws only when something was rewound.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean rewound = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                rewound = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                rewound = true;
                            }

                            if (rewound) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes through the bound cache service, or through a DELETE start command
                    // when unbound; the DELETED broadcast then shows a toast for rows in this
                    // playlist.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem deleteItem = this.playlist.getItem(itemId);
                            if (deleteItem != null) {
                                if (this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", deleteItem.uri);
                                    this.startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteCachedFile(deleteItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }

                if (trackPlayEvent) {
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast22505");
                }
            } else if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    this.pendingInfoItem = infoItem;
                    this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Restores saved fields and reads the autoplay extra on a fresh start, then obtains the
     * playlist. Expandable playlists are requested from the manager, and others are built at once
     * from the resource arrays. If the manager is already busy, only the flags are set and the
     * spinner is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast22505_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // componentId is resolved once, and a value already set is kept.
        if (this.componentId == -1) {
            this.componentId = ActivityIdResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key name must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                // A fetch that was in flight also counts as restoring track info, which selects
                // the zero max age for the load below.
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.savedScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh start reads the extra, so recreation does not replay the same track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // When no load or expansion is running, the playlist is obtained here. Otherwise the
        // running job's broadcast delivers it.
        if (!Podcast22505_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22505_track_types, R.array.Podcast22505_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A screen showing or restoring track info asks for a max age of 0; otherwise the
                // max age is one day (86400000 ms).
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // with the current shuffle mode and repeat OFF, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast22505/podcast_playlist_30";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast22505_track_files,
                        R.array.Podcast22505_track_titles,
                        R.array.Podcast22505_track_descriptions,
                        R.array.Podcast22505_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = this.currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast22505_Episode";
                this.playlist = tracks.build();
                this.updatePlaylistAdapter();
            }
        } else {
            // A recreated screen keeps its restored flags; a fresh one derives them from the
            // resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22505_track_types, R.array.Podcast22505_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Podcast22505_PlaylistManager.isLoadingOrExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stores the default display's rotation.
            this.displayRotation = defaultDisplay.getRotation();
        }

    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them. OK and
     * cancel on the info dialog clear showingTrackInfo. Cancelling the progress dialog cancels the
     * task and drops the pending item, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast22505.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast22505.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast22505.this.metadataTask != null) {
                            Podcast22505.this.metadataTask.cancel(true);
                            Podcast22505.this.metadataTask = null;
                            Podcast22505.this.pendingInfoItem = null;
                            Podcast22505.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Share stays only when showShareAction is set, and is then always shown as an action with its
     * icon. The refresh item is kept only when needRefreshAction is set, and a spinner request
     * made before the menu existed is applied here. Otherwise refreshItem is cleared, so later
     * spinner calls only record the request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);
        if (this.showShareAction) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = optionsMenu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu through its own three-argument
        // overload.
        return super.onCreateOptionsMenu(inflater, optionsMenu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout after the base class's delayed-load
        // step.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Shuffle items and unknown ids are left unhandled and go to super,
     * and the repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Go-to-current-track opens the episode screen for the current row only when the
                // service holds this playlist. Otherwise a toast says there is no current track.
                if (this.playlist != null && this.audioService != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast22505_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast22505_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(episodeIntent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first, since the expanded playlist's adapter update
                // scrolls back to it.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast22505");
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the service's now-playing text, unless it equals no_track,
                // followed by the current track's uri. Example: "News" and uri "ep1.mp3" give
                // listening_to("News") plus " ep1.mp3". Without a current service track it falls
                // back to the local current item, then to this screen's name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        String streamURL = currentTrack.uri;
                        nowPlayingText = nowPlayingText + streamURL;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, ActivityIdResolver.getName(this, this.componentId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode off = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground, and clears
     * retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Fills the info dialog's sections, or starts the metadata fetch for the progress dialog. This
     * runs on every showDialog, so each call re-reads the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless showingTrackInfo is set and the layout exists.
                if (this.showingTrackInfo && this.infoView != null) {
                    TextView titleView = (TextView) this.infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // A missing or empty title shows track_has_no_title.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title = this.trackInfoTitle;
                        } else {
                            title = this.getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                    View artistLine = this.infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its string
                    // is non-empty, and hidden with GONE otherwise. Artist, album, year, stream
                    // info and description all follow this pattern.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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

                    View albumHeading = this.infoView.findViewById(R.id.album_heading);
                    View albumLine = this.infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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

                    View yearHeading = this.infoView.findViewById(R.id.year_heading);
                    View yearLine = this.infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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

                    View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted, so it runs after the ScrollView has laid out
                            // the new text.
                            final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable scrollToPos = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Podcast22505.this.savedScrollY);
                                    }
                                };
                                scrollView.post(scrollToPos);
                            }
                            // The description is the last section, so the early return skips
                            // nothing.
                            return;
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
            // Chooses a metadata task by item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask, and everything else uses RemoteInfoTask. Each path starts a task
            // whose callbacks call showTrackInfo, calls showTrackInfo directly, or removes the
            // progress dialog.
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem item = this.pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingInfoItem = item;
                            TrackInfoListener streamHandler = new TrackInfoListener() {
                                public final void onError(String message) {
                                    // onError records the failing uri and onTrackInfo clears it, so
                                    // only the last failure is remembered.
                                    Podcast22505.this.lastBadHtml = item.uri;
                                    Podcast22505.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }

                                public final void onProgress(int step, int current, int total) {
                                }

                                @Override
                                public final void onTrackInfo(ShoutcastInfo info) {
                                    Podcast22505.this.lastBadHtml = null;
                                    Podcast22505.this.showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamHandler);
                            this.metadataTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream that failed last time gets empty info straight away instead of
                        // another request.
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    this.pendingInfoItem = item;
                    // Failures on non-stream items only fall back to empty info; they do not touch
                    // lastBadHtml.
                    TrackInfoListener infoHandler = new TrackInfoListener() {
                        public final void onError(String message) {
                            Podcast22505.this.showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        public final void onProgress(int step, int current, int total) {
                        }

                        @Override
                        public final void onTrackInfo(ShoutcastInfo info) {
                            Podcast22505.this.showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        this.metadataTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast22505.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoHandler);
                    this.metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, the progress dialog is removed through the handler without
                // fetching anything.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast22505.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    /**
     * Go-to-current-track is visible only when the service holds this playlist and that playlist
     * has a current index, the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem gotoItem = optionsMenu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Codes 1 to 3 are the ringtone kinds from requestStorageThenSetRingtone. A grant in the first
     * result sets the ringtone for the pending row, and a denial does nothing. The pending pair is
     * cleared afterwards in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides what happens:
     * EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast22505_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle data) {
        super.onRestoreInstanceState(data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the info dialog fields, the live scroll offset of an open info
     * dialog, the refresh flags and the status text, so that onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The offset is read only while the dialog is showing. Otherwise no TrackInfoScrollY is
        // written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.savedScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.savedScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, then binds both services and registers the four receivers. Each
     * step is guarded by its own flag or null field, so a second onStart without onStop adds
     * nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind flags stay set until onStop, which avoids duplicate binds between start and
        // stop.
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            // The START action and player type travel on the bind intent; binding alone does not
            // deliver them to onStartCommand.
            this.audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceBindRequested) {
            this.cacheServiceBindRequested = true;
            // The cache service is started and bound, so it outlives the unbind in onStop.
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while the screen is in the foreground.
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            // When the service is already bound, the cache files are selected again, just as on a
            // new connection.
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.preload("Podcast22505_cache.dat");
        }

        if (this.audioCacheServiceReceiver == null) {
            // Cache service broadcasts: DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED,
            // LOADED, CANCELLED and ERROR, all handled in AudioCacheServiceReceiver.
            IntentFilter filterCacheService = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            String intentString;
            intentString = "com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE";
            filterCacheService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE";
            filterCacheService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED";
            filterCacheService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED";
            filterCacheService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED";
            filterCacheService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR";
            filterCacheService.addAction(intentString);
            intentString = "android.intent.category.DEFAULT";
            filterCacheService.addCategory(intentString);
            this.audioCacheServiceReceiver = new Podcast22505.AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                // Receivers go through LocalBroadcastManager, so only broadcasts sent through that
                // manager inside this app's process reach them.
                this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filterCacheService);
            }
        }

        if (this.audioServiceReceiver == null) {
            // Audio service broadcasts, which AudioServiceReceiver ignores unless the service
            // holds this playlist.
            IntentFilter filterAudioService = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            String intentString = "com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filterAudioService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED";
            filterAudioService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED";
            filterAudioService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.broadcast.ERROR";
            filterAudioService.addAction(intentString);
            intentString = "android.intent.category.DEFAULT";
            filterAudioService.addCategory(intentString);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filterAudioService);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filterRingtone = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            String intentString;
            intentString = "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR";
            filterRingtone.addAction(intentString);
            intentString = "android.intent.category.DEFAULT";
            filterRingtone.addCategory(intentString);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filterRingtone);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Playlist manager results; LOADED, NOT_LOADED and EXPANDED drive the playlist field,
            // and ERROR can hide the spinner.
            IntentFilter filterService = new IntentFilter("com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            String intentString;
            intentString = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filterService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filterService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filterService.addAction(intentString);
            intentString = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.ERROR";
            filterService.addAction(intentString);
            intentString = "android.intent.category.DEFAULT";
            filterService.addCategory(intentString);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filterService);
            }
        }

    }

    /**
     * Undoes onStart in order. It saves an expandable playlist when the manager is idle, stops the
     * cache sync and unbinds the audio service. It then detaches the cache from the adapter,
     * requests a cache save and unbinds the cache service. Finally it unregisters the receivers,
     * drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is still saving or expanding.
        if (this.playlistExpandable && !Podcast22505_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.audioServiceBound || this.audioServiceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
        }

        // The adapter drops its cache before the cache service reference goes away.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save request is made while audioCacheService still holds the bound service, which is
        // nulled just below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheServiceBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped, so the next setTrackTitle and setCurrentTime calls look the
        // views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored, and the previous swatch is kept.
        if (color != -1) {
            this.toolbarSwatch = color;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
     * of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist and push it to
     * the adapter and the service. NOT_LOADED falls back to expanding from resources, ERROR with
     * ERROR_EXPANDING hides the spinner, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist only
                // when it exists and holds either no playlist or the old one, so playback of
                // another playlist keeps its queue.
                boolean updateService = true;
                if (Podcast22505.this.audioService == null
                        || Podcast22505.this.audioService.getPlaylist() != null && !Podcast22505.this.audioService.getPlaylist().isSamePlaylist(Podcast22505.this.playlist)) {
                    updateService = false;
                }

                // A loaded playlist takes the saved repeat mode and the screen's current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Podcast22505.this.savedRepeatMode();
                // Read before the assignment below, so the shuffle mode comes from the old
                // playlist, or else the service, or else SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = Podcast22505.this.currentShuffleMode();
                Playlist loadedPlaylist = Podcast22505_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast22505.this.playlist = loadedPlaylist;
                    Podcast22505.this.playlist.repeatMode = repeatMode;
                    Podcast22505.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before the adapter update, so the adapter sees the current
                    // index copied from the service.
                    Podcast22505.this.syncWithServicePlaylist(Podcast22505.this.playlist);
                    Podcast22505.this.updatePlaylistAdapter();
                    // A loaded playlist is saved straight back. An expanded one is not saved here,
                    // because the expand command already carries SAVE_AFTER_EXPANDING.
                    Podcast22505.this.savePlaylist();
                    if (updateService) {
                        Podcast22505.this.audioService.setPlaylist(Podcast22505.this.playlist);
                        Podcast22505.this.audioService.playerType = 2;
                    }

                    Podcast22505.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                Podcast22505.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Podcast22505.this.audioService == null
                        || Podcast22505.this.audioService.getPlaylist() != null && !Podcast22505.this.audioService.getPlaylist().isSamePlaylist(Podcast22505.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Podcast22505.this.savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast22505.this.currentShuffleMode();
                Playlist expandedPlaylist = Podcast22505_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast22505.this.playlist = expandedPlaylist;
                    Podcast22505.this.playlist.repeatMode = repeatMode;
                    Podcast22505.this.playlist.shuffleMode = shuffleMode;
                    Podcast22505.this.syncWithServicePlaylist(Podcast22505.this.playlist);
                    Podcast22505.this.updatePlaylistAdapter();
                    if (updateService) {
                        Podcast22505.this.audioService.setPlaylist(Podcast22505.this.playlist);
                        Podcast22505.this.audioService.playerType = 2;
                    }

                    Podcast22505.this.supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when the manager delivered no playlist.
                Podcast22505.this.hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast22505.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws every row. DOWNLOADED and ALREADY_IN_CACHE redraw only for a uri in
     * this playlist, and DELETED toasts for such a uri. A LOADED broadcast for either cache file
     * starts a new sync, ERROR toasts its message, and CANCELLED changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast22505.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast22505.this.playlist != null
                            && Podcast22505.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast22505.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                    // Only the two files this screen selects and preloads count; loads of other
                    // cache files are ignored.
                    String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast22505_cache.dat"))) {
                        Podcast22505.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast22505.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast22505.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Reached only for DOWNLOADED or ALREADY_IN_CACHE.
            String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && Podcast22505.this.playlist != null
                    && Podcast22505.this.playlist.indexOfUri(uri) != -1 && Podcast22505.this.recyclerView.getAdapter() != null) {
                Podcast22505.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar and time label, and ERROR writes its message into
     * the track title. TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast22505.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast22505.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast22505.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    Podcast22505.this.seekBar.setProgress(position);
                    Podcast22505.this.setCurrentTime(TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast22505.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the player's state for every track
     * in this playlist. It runs on a background thread and reads the activity's fields once into
     * locals. It returns a Boolean that is true when any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once, so later changes on the main thread do not affect this
            // run. onStop nulling the cache reference does not stop a loop that already holds it.
            Playlist currentPlaylist = Podcast22505.this.playlist;
            AudioCacheService cacheService = Podcast22505.this.audioCacheService;
            AudioService audio = Podcast22505.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage availability and download permission are read once per run.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audio != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audio.getPlaylist());
                    // With another playlist in the service, the current item is AudioItem.empty();
                    // isCurrentItem is only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? audio.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on every row, so a cancel stops it at the next
                    // row.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileName);
                                if (cacheItem.available) {
                                    // An entry marked available is demoted when storage is gone or
                                    // its file no longer exists.
                                    if (!(storageAvailable && Podcast22505.this.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setAvailable(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not marked available becomes available if
                                    // its file exists on available storage, and otherwise falls
                                    // back to NONE. Either way the run counts as changed.
                                    if (storageAvailable && Podcast22505.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(fileName, true);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When downloads are allowed, queued entries are downloaded again
                                // for remote files that are not live streams; this does not set
                                // changed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current item becomes STOPPED. Example: after the
                                    // service moves from row 2 to row 3, row 2's PLAYING turns
                                    // STOPPED here and row 3 is set just below.
                                    cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves the state
                            // untouched. Each write counts as a change, even when the state was
                            // already the same.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audio.isPlaying()) {
                                    if (audio.isStreaming()) {
                                        cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audio.isPaused()) {
                                    cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only availability is reconciled. continue skips
                    // rows that need no change, so they do not set changed.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (cacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileName);
                                if (cacheItem.available) {
                                    if (storageAvailable && Podcast22505.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast22505.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(fileName, true);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = Podcast22505.this.audioCacheService;
            }

            // Boxed into a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * AsyncTask calls this on the main thread, and only for a run that was not cancelled. The
         * list redraws only when an entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && Podcast22505.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast22505.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
