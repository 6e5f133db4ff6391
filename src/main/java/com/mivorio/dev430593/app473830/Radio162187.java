/*
 * Shows one radio playlist, lets the user play, pause, stop and step through it, and offers track
 * info, sharing and setting a track as ringtone, notification or alarm sound. The list is either
 * built in memory from resource arrays or, when expandable, loaded, expanded and saved as a JSON
 * file by Radio162187_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. Playback runs in AudioService, bound in onStart and unbound in
 * onStop. Its state, position and text arrive as broadcasts that AudioServiceReceiver applies only
 * while the service plays this screen's list. currentPlaylist, audioService and audioCacheService
 * are shared state that may be null at any point, and track info is fetched by background tasks
 * into the trackInfo fields, shown in dialog 2 with dialog 3 as its progress dialog.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio162187 extends MivorioActivity 
    implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    
    //region Member Variables
    private static boolean flagEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared against no_track by the receivers before the
     * title is cleared.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected and onStop only reset the
     * bound flags, so the reference stays set until onDestroy clears it, and code that uses it
     * checks for null rather than for playerBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are set and cleared only by cacheConnection. Every cache
     * call checks audioCacheService for null and, where an intent form exists, falls back to
     * starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheUpdateTask cacheTask;
    /**
     * Root of the track-info dialog, inflated once in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold what dialog 2 shows. They are filled by setTrackInfo or by the
     * tag listener in onPrepareDialog, saved and restored across recreation, and any null or empty
     * one hides its heading, line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as GettingTrackInfo, so
     * after recreation onCreate sees a fetch in progress and onPrepareDialog(3) can start it
     * again.
     */
    AudioItem pendingItem;
    /**
     * Background fetch now running, if any. It is cleared when its result arrives, and cancelled
     * when dialog 3 is cancelled or the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose stream-info query gave no data. isNewMetadataUrl compares
     * against it, so asking again for the same stream skips the query and shows empty info at
     * once. It is saved as LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a list the manager must expand. It decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks to play track 0 once both the list and the service are ready. onCreate sets it false,
     * and onServiceConnected and setupAdapter reset it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the menu is built and whenever needRefresh removes it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefresh call made before the menu existed, so onCreateOptionsMenu can start
     * the spinner later; hideRefresh clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; set when the playlist is expandable and restored from
     * NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is showing. Its OK button and its cancel listener clear it, and onCreate
     * uses it to ask for a fresh load with age limit 0.
     */
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to ActivityIdResolver.getName to build the fallback share text when no track text is
     * available.
     */
    int activityId = -1;
    /**
     * pendingType is the menu kind (1 ringtone, 2 notification, 3 alarm) and pendingIndex the list
     * position of a ringtone request that waits on a dialog, the settings screen or a permission
     * result. -1 in both means nothing is pending, and every path that completes or abandons a
     * request resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once in showToast and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarAccent = -536870913;
    /**
     * playerBound is true between onServiceConnected and an unbind or disconnect. bindRequested is
     * true from a bindService call until onStop, so onStart and playTrack never issue a second
     * bind while one is pending.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so results from the track-info tasks are
     * posted through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, read on a fresh start only; -1 means none.
     * onServiceConnected or setupAdapter, whichever finds both the list and the service ready,
     * plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    //endregion Member Variables

    //region Service Connections

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service whose get() may be null, which is why
            // the code below and elsewhere checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            // Refreshes title, time and buttons first, so a service that was already playing this
            // list shows its state right away.
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty list that is the same playlist, this screen adopts
            // the service's instance so both share one current index and state. If the service has
            // no list, it receives ours. A different non-empty list in the service is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Wherever this screen hands its list to the service it sets playerType to
                        // 3 and calls setActive(false), and the same pair follows here.
                        audioService.playerType = 3;
                        audioService.setActive(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setActive(false);
                }

                // The requested track only starts when the service is stopped, or paused on
                // another list, so a paused track from this list is left to resume. Both auto-play
                // requests are then cleared, and the return skips the play-first case.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // As soon as the cache service is bound it is pointed at its data file and this
            // screen's cache file is preloaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Radio162187_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache snapshot is dropped with the connection.
            cacheSnapshot = null;
        }
    };

    //endregion Service Connections

    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Stays idle until the time view has been looked up; stopBlinking sets it visible
            // again, so it is never left hidden after blinking ends.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once a second while playing. A position of -1 means the
     * service has no position and shows as "0:00". The task posts itself again only while
     * isPlaying() is true, so it ends when playback stops, and updateNowPlaying starts it again.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressTask, 1000L);
                    return;
                }
                // Without a seek bar only the time text changes, and the next tick is posted on
                // the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) timeView.postDelayed(progressTask, 1000L);
            }
        }
    };

    //region Share / Track Info

    private String getShareText(AudioItem item) {
        // Builds "title (artist, album, year)" and leaves out empty parts. Examples: "Song (A,
        // 1999)" with artist and year, "Song (B)" with album only, "Song (1999)" with year only. A
        // shareable uri is appended after a space. Without a title the uri alone is used, and a
        // null item gives empty text. Non-empty text is wrapped in listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Called with the result of a stream-info query. The task fields are cleared at once, and the
     * dialog work is posted to the main thread: the progress dialog is removed so it is built
     * fresh next time, the info fields are filled, and dialog 2 opens scrolled to the top.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a new stream uri that returned null or the empty sentinel is
                    // remembered. For example, a stream whose server gives no stats is queried
                    // once, and a second request for it goes straight to onTrackInfoLoaded with
                    // empty info.
                    if (isNewMetadataUrl(item.uri) && (metadata == null || metadata == ShoutcastInfo.empty())) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With stream data the title becomes the item title, a
     * blank line and the current song title; for example, item "City FM" playing "Blue" gives
     * "City FM", an empty line, then "Blue". The stream block lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked so their rows hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        // The empty result is a shared sentinel compared by identity, so it is treated the same as
        // no data.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri and for the uri stored in lastBadUrl; true otherwise, including while
     * lastBadUrl is still null.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    //endregion Share / Track Info

    //region Ringtone

    private void setRingtoneWithPermission(int type, int index) {
        // Stores the request first, because the rationale dialog, the permission result and the
        // settings result all continue from pendingType and pendingIndex. The menu kind doubles as
        // the permission request code, so onRequestPermissionsResult maps it back the same way the
        // switch below does.
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is only shown when the system says an explanation is due;
            // otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio162187.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            default:
                                // showPermissionRationale attaches this listener to the negative
                                // button too, so any button other than OK abandons the request.
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu kinds map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
        // to TYPE_ALARM. An unknown kind sets nothing, and the pending request is cleared either
        // way.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * On API 23 and later, changing system sounds needs the user to allow write settings on a
     * system screen. OK opens that screen for this package with request code 50, and
     * onActivityResult resumes the stored request if access was granted; any other button or a
     * cancel clears it.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Checks in order that storage is mounted, a list exists, the index is valid, the item is not
     * a live stream, and, for a ringtone, that the device has telephony. Each failure shows its
     * own toast and stops. Only when all pass are the item, the list's folder and the
     * RingtoneManager type sent to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is RingtoneManager.TYPE_RINGTONE here, so only ringtones need
                    // telephony; notification and alarm sounds do not.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Takes a RingtoneManager type, not a menu kind: 1 gives ringtone, 2 notification sound and 4
     * (TYPE_ALARM) alarm sound, while any other value throws IllegalArgumentException. Passing
     * menu kind 3 would therefore throw.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the read-write MEDIA_MOUNTED state counts; a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //endregion Ringtone

    //region Playlist

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load this screen's saved JSON list, passing maxAge through
        // as the age limit in milliseconds. The answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands the list from resources on the
        // latter.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.action.LOAD", null,
                this, Radio162187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Radio162187_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets the mode on both this screen's list and the service's list, since they can be separate
     * objects, and saves the enum name under PLAYLIST_MODE with a synchronous commit. Menu callers
     * pass a null message, so only the shuffle button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (currentPlaylist != null) currentPlaylist.shuffleMode = shuffle;

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffle;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service gets the repeat mode through its own setter, and the saved REPEAT_MODE is
        // what getSavedRepeatMode applies when a list is next loaded or expanded.
        if (audioService != null) audioService.setRepeatMode(repeat);
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeat;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is on
    private void syncPlaylistWithService(Playlist playlist) {
        // Callers assign currentPlaylist to the new list before calling, so the comparisons below
        // compare the service's list with the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's list is another object but the same playlist, the playing
                // track's position is found again in the new list. The service list's current
                // index is kept if it still points at the service's current item; otherwise the
                // item is searched by equality and then by uri. For example, with index 3 stale
                // and the playing item at position 5 of the new list, 5 becomes current.
                if (!servicePlaylist.equals(currentPlaylist)) {
                    // A service playing some other playlist keeps its own list, and this method
                    // returns without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list shows the same playing or paused
                // status as the list it replaces.
                playlist.state = audioService.getState();
            }
            // Also reached when the service had no list at all, so the service then always
            // receives this one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts a fresh build of the list from the resource arrays. An empty list carrying name,
     * source, shuffle mode, repeat OFF and this screen's class is stored statically with the
     * manager, and the intent sends the array resource ids along with the file name and a request
     * to save after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio162187_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio162187/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here; the receiver applies the saved repeat mode once the expanded
        // list comes back.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = getClass().getName();
        Radio162187_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162187_track_files);
        serviceIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162187_track_titles);
        serviceIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162187_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162187_track_types);
        serviceIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Radio162187_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefresh();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls back
     * to the saved position. The auto-play steps repeat those in onServiceConnected, since the
     * list and the service can become ready in either order.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, null, R.layout.podcast_list_row_radio162187));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(currentPlaylist);
        }
        restoreScroll();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // As in onServiceConnected, a track paused from this same list is left alone
                // rather than restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without any auto-play request the method ends here, leaving autoPlayFirst
                // untouched.
                if (!autoPlayFirst) return;
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The shuffle and repeat modes are stored here under PLAYLIST_MODE and
     * REPEAT_MODE as enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev430593.app473830.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the list's own mode, then the service's, then SEQUENTIAL. The saved PLAYLIST_MODE is
     * not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads listIndex from the preferences private to this activity class, as written by
     * saveListState; 0 when none is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's state name and current index. It runs in onPause and before a refresh rebuilds the
     * list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("state", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot and asks it to write the JSON
     * file. onStop calls it when the manager is not already saving or expanding, and
     * PLAYLIST_LOADED calls it after each load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.action.SAVE", null,
                this, Radio162187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Radio162187_playlist.json");
        Radio162187_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise true only when the
     * cache service's path for the name exists on disk. CacheUpdateTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    //endregion Playlist

    //region Playback / Display

    private void playTrack(int index) {
        // The list's current index is set first so the service, which receives this same list,
        // starts at the chosen track.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing more happens unless the adapter returns an item for the index and the service
        // reference is set.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updateNowPlaying write the new now-playing text, since
            // it only sets the title when the view is null.
            titleView = null;
            // When the service is not bound, the play intent is also used to bind.
            // updateNowPlaying then runs from onServiceConnected instead of
            // here. bindRequested stops onStart from issuing a second bind while this one is
            // pending.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Gate for everything that mirrors the service: true only when the service's list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pass true while playing: the play button is hidden and pause shown, but only when the
     * service plays this list. In every other case play is visible and pause hidden, e.g.
     * updatePlayButtons(true) with another list playing still shows play.
     */
    private void updatePlayButtons(boolean hide) {
        boolean hideButtons = hide && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (hideButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hideButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only while the service plays this list. The title is written only when the title view
     * is still null, the time always, and the once-a-second progress task is started while
     * playing. Without a current track the time reads "0:00"; the buttons follow isPlaying() in
     * both cases.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressTask, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time view exists; then the blink stops and the time is forced visible
     * so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and sets the time to "0:00"; used when
     * playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * setTimeText and setTitleText look their views up lazily, and nothing is shown while a view
     * is missing, though the title text is still kept in statusText.
     */
    private void setTimeText(String content) {
        if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(content);
    }

    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * -1 means take the color from the toolbar theme attribute; any other value is used directly.
     * The accent is the theme's text color when the attribute resolves, otherwise the same color.
     * The control icons are tinted and the title and time texts recolored with the toolbar color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.toolbarColor = ThemeUtils.resolveThemeValue(this, theme);
            }
        } else {
            this.toolbarColor = color;
        }

        this.toolbarAccent = this.toolbarColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarAccent = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, theme));
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        // These local lookups shadow the titleView and timeView fields, so the fields keep
        // whatever they held before.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.toolbarColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(this.toolbarColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefresh() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action view and drops any request still waiting for the menu.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    //endregion Playback / Display

    //region Misc

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        // The same click listener is set on both buttons and tells them apart by the which
        // argument; back or a touch outside goes to onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel).create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Null or empty text shows nothing. The toast is created once and then only its text
            // changes.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //endregion Misc

    //region Adapter Callbacks

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. A click plays
        // the row and logs a Play event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Radio", "Play", "Radio162187");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id carries the row position; onContextItemSelected reads both back.
        // No entries are added for an invalid position.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion Adapter Callbacks

    //region Activity Overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio162187_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If access
        // is now granted and a request is still stored, it continues through
        // setRingtoneWithPermission, which may still ask for storage permission; otherwise the
        // stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop go to the service as actions and need the service reference. Play
        // sends the list's current index, or 0 without a list, with player type 3.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Radio", "Play", "Radio162187");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service plays this list, previous and next go to the service.
                    // Otherwise only this list's own cursor moves and the rows are redrawn to show
                    // the new current track.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // switches to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The list's own repeat mode wins, with the saved mode as fallback. Each press
                    // moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                    // with a toast for the new mode.
                    Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set by
        // onCreateItemContextMenu. An id of -1 goes straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Ringtone, notification and alarm first need the write-settings
                            // permission; only then does setRingtoneWithPermission check storage
                            // permission. Each kind also needs its enabled flag.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    // When the item yields no share text, the text names this
                                    // screen through ActivityIdResolver instead.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        // Download the track and start playing it once cached
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Builds the play request that the cache service fires once the
                                // download completes: track index, player type 3, playlist id, the
                                // manager's action prefix, the title, and a pending intent that
                                // reloads the saved list. Each pending intent gets its own request
                                // code from RequestCodes.next(), because pending intents that
                                // differ only in extras would otherwise be treated as the same
                                // one.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio162187_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio162187_PlaylistManager.createLoadIntent(this, "Radio162187_playlist.json");
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service is called directly; otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the same uri, autoplay flag and play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    FirebaseTracker.logEvent("Radio", "Play", "Radio162187");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Downloads the remote, non-live item without autoplay, either
                                // through the bound cache service or through a DOWNLOAD intent
                                // when it is not bound.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // for it.
                        if (currentPlaylist != null && audioCacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    // Both groups play the row and log a Play event.
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Radio", "Play", "Radio162187");
                        break;
                    case 16:
                        // Pause (16) and stop (17) only act when the row is the current track of
                        // the list the service is playing; for any other row nothing happens.
                        if (audioService != null && currentPlaylist != null
                                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && currentPlaylist != null
                                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Restart: for the current track the service seeks to 0 and the cached
                        // progress is zeroed; for any other row only the cached progress is
                        // zeroed, which needs the cache service. The rows are redrawn only if
                        // something changed.
                        if (audioService != null && currentPlaylist != null) {
                            boolean changed = false;
                            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrent(itemId)) {
                                audioService.playerType = 3;
                                audioService.setActive(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                // Deletes the cached file through the bound service, or with a
                                // DELETE intent when the cache service is not bound.
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                    break;
                                }
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (currentPlaylist != null) {
                // Track info only records the item and shows the progress dialog;
                // onPrepareDialog(3) starts the actual fetch.
                AudioItem audioItem = currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // Every group listed above reports the event as handled, even when its checks made it
            // do nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: controls, buttons, list view, saved state, auto-play extra, then
     * the playlist, volume stream, ad banner, display rotation and toolbar tint. The service and
     * receivers are not touched here; onStart binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio162187_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id their own layout
            // gives them.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The list view is expected in the layout; the calls below do not check it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores the dialog and menu state saved by onSaveInstanceState. A pending item counts
        // as track info being restored, even when the dialog was not yet showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not restart a
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable list is loaded through it and any other list is
        // built in memory from the resource arrays and shown at once. When the manager is busy,
        // its result arrives later through PlaylistManagerReceiver, so only the flags are set, on
        // a fresh start, and the spinner shows while it expands.
        if (!Radio162187_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio162187_track_types, R.array.Radio162187_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu item; while track info is shown or being
                // restored the age limit passed below is 0 instead.
                needRefresh = true;
                // Saved playlist is reused for up to one day
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio162187/radio_playlist_37";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio162187_track_files,
                        R.array.Radio162187_track_titles, R.array.Radio162187_track_descriptions,
                        R.array.Radio162187_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = getClass().getName();
                currentPlaylist = tracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio162187_track_types,
                        R.array.Radio162187_track_files);
            }
            if (Radio162187_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation of the default display at creation time.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the toolbar color from the theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is built once and reused, its content set each time in onPrepareDialog; dialog
        // 3 is the indeterminate progress shown while info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, clears the pending
                        // item, and removes the dialog so the next request builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareIconEnabled the share entry always shows as a toolbar icon; otherwise it is
        // removed from the menu.
        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a spinner requested before
        // the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the pending item and the service reference before the
        // activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because expanding replaces the list shown by
                // the adapter.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Radio", "Refresh", "Radio162187");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a service track, the share text is the now-playing text unless it is empty
                // or the no_track placeholder, followed by the uri when the item is remote.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Without a service track, the list's current item is shared through
                    // getShareText.
                    text = getShareText(currentPlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries report false, so the superclass also receives the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the screen loses the foreground.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of artist, album, year, stream stats and description shows its heading, line and
        // text only when non-empty and hides all three otherwise. The title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the description's height allows the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Starts the fetch for the item stored by the context menu. A live stream gets a
            // stream-info query, or empty info at once when its uri is lastBadUrl. Other items
            // have their tags read from the asset file or from the remote uri. With no item the
            // progress dialog is only removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewMetadataUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }
                        });
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info) {
                        // No info (null) leaves the tags empty; the title falls back to the item's.
                        final String title = info != null ? info.getSongTitle() : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        // Task fields are cleared before posting, so a cancel arriving after the
                        // result no longer finds a task.
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Asset paths are joined with the list's folder: folder "radio" and uri
                        // "a.mp3" give "radio/a.mp3", and a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens, with the item's
                        // own title and description and no tags.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type passed to requestPermissions, so 3 maps to ringtone
        // kind 4 here, as in setRingtoneWithPermission. An empty grantResults, which happens when
        // the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both stored values are reset after any result, including codes passed on to the
        // superclass.
        pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart, based on the status the manager saved: EXPANDED
        // expands again, SAVED loads the file with a one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio162187_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same keys that onCreate restores. The scroll offset is only taken from the
        // live dialog while it is showing; otherwise the key is not written and onCreate falls
        // back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when not bound and no bind is pending, with the START action and player type
        // 3. onServiceConnected then finishes the setup.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // all three, so each start registers them exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the title, time and buttons up to date in case the service is already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is still busy with it.
        if (playlistExpandable && !Radio162187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or when a bind is still pending, since bindService registered the
        // connection in both cases.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the title view and seek bar makes the next updateNowPlaying rewrite the title
        // and look the views up again.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 means none, leaving the controls' background as it was; the color is
        // applied either way, -1 meaning the theme color.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the layout that the superclass sets during onCreate.
        setContentView(R.layout.audio_main);
    }

    //endregion Activity Overrides

    //region Receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the RINGTONE_SET and ERROR broadcasts arrive here, and neither changes anything
            // on this screen.
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list, apply the saved
            // repeat mode and the shuffle mode. The service gets the list only when it has none or
            // already plays the same list. updateService is computed before currentPlaylist is
            // replaced, so the comparison uses the old list.
            if ("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list: no service gives false, a service without a list
                // gives true, and a service list that is the same playlist gives true, while a
                // different playlist gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio162187_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    setupAdapter();
                    // Only a loaded list is saved again here; an expanded one is saved by the
                    // manager itself, since expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    // After a load the now-playing display is refreshed, and blinking starts if
                    // this list is paused in the service.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no saved list to load, the list is rebuilt from the resource arrays.
            if ("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio162187_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist is hidden even when no list came back.
                hideRefresh();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only an ERROR_EXPANDING status hides the
            // spinner; valueOf throws for a name that is not a PlaylistStatus.
            if (!"com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zero time; Stopped resets
                // progress and shows play; Playing refreshes everything and shows pause; Paused
                // shows play and blinks the time. Every state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The service pushes seek positions; without a seek bar only the time text changes.
            if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.formatTime(position));
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped and the title is not the placeholder is cleared instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // TRACK_CHANGED needs no action; an ERROR message, when present, replaces the title.
            if (!"com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    //endregion Receivers

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be assigned before execute(); doInBackground reads the activity's fields from its
         * background thread without checking it.
         */
        Radio162187 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            // With a list and a cache service, each item that has a cache entry is reconciled with
            // the disk. With a service, playback states are also synced to the current track.
            // Without a cache service nothing is checked and the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent has no effect, because both
                    // checks below that use it also test isThisPlaylist.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked available whose file is gone, or whose storage
                                // cannot be read, becomes unavailable. A DOWNLOADED entry not
                                // marked available becomes available if its file exists, or is
                                // reset to NONE otherwise.
                                if (cacheItem.available) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is remote and not live. Entries still marked playing or
                                // streaming that are no longer the current track are set to
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // it as it was.
                            if (isThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file availability is checked, using the same rules as
                    // above.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // True when any entry changed, so onPostExecute knows to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
