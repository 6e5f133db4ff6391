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
 * Acts as item click, context menu and adapter listener for its own list: refreshList passes this
 * three times when it creates the PlaylistAdapter, and onItemClick, onCreateItemContextMenu and
 * onContextItemSelected handle the row events that come back.
 */
public class Podcast14427 extends MivorioActivity implements
        View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener,
        PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Starts at -1, meaning not yet resolved; onCreate replaces it with ActivityIdResolver.resolve
     * only while it is still -1, and both share paths pass it to ActivityIdResolver.getName for
     * their fallback text.
     */
    int themeColor = -1;

    /**
     * Static, so one value is shared by all instances; onCreateItemContextMenu offers the download
     * and download-and-play entries only while it is true.
     */
    private static boolean cacheEnabled;
    /**
     * These flags gate the context menu actions: groups 1 to 3 run only when the matching flag is
     * set, group 4 and its menu entry need shareEnabled, and shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Hold a ringtone request (group 1 ringtone, 2 notification, 3 alarm, plus the track position)
     * while a confirm dialog, the permission prompt or the write-settings screen is in front; -1
     * in both means nothing is pending. The group also serves as the permission request code, so
     * onRequestPermissionsResult can tell which sound type was wanted.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Wraps buildPlayIntent in a PendingIntent that starts AudioService. With flags 0 an existing
     * PendingIntent with the same code and an equal intent would be reused, so case 11 of
     * onContextItemSelected asks RequestCodes.next() for a new code per download. The result is
     * handed to the cache service as its auto-play intent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist list, int track, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, list, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when a
     * list is given, the playlist manager's action prefix, an optional title and a PendingIntent
     * that asks the manager to load the saved playlist file. The nested PendingIntent can be sent
     * by whoever receives the play intent, without any reference to this activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist list, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (list != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", list.id);
        }
        // Always send the prefix and load intent, even if playlist is null
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast14427_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra, so the receiver sees it as absent rather than
        // blank.
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        Intent loadIntent;
        loadIntent = Podcast14427_PlaylistManager.createLoadIntent(context, "Podcast14427_playlist.json");
        // Each call takes a fresh request code, so this load PendingIntent is a separate one from
        // those made by earlier calls instead of a reused match.
        PendingIntent loadPendingIntent = PendingIntent
                .getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text. For example, title "Ep 1" with album "A", artist "B" and a year gives
     * "Ep 1 (A, B, <date>) <uri>". Year alone gives "Ep 1 (<date>) <uri>". With no title only the
     * uri is used, and with neither the result is "". A non-empty result is wrapped in
     * R.string.listening_to.
     */
    private String buildTrackTitle(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            // With a title, the share text is the title, an optional parenthesised detail part and
            // the uri; without one the uri alone is used.
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses are added only when at least one of album, artist and year is
                // present, and the parts are joined with ", " in the order album, artist, date.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date by DateUtils, so its form follows the device locale
                            // rather than the stored text.
                            Date d = DateParser.parse(year);
                            title = title
                                    + ", "
                                    + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            title = title
                                    + ", "
                                    + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        // Nothing precedes the date in this case, so no separating comma is
                        // written.
                        Date d = DateParser.parse(year);
                        title = title
                                + DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a single space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                message = title;
            }
            else {
                // Without a title the uri alone becomes the message, and an empty or null uri
                // leaves the message empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        // An empty message is returned as is instead of being wrapped, so callers can test its
        // length and fall back to their own text, as case 4 of onContextItemSelected and the share
        // menu action do.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }


    /**
     * Checks whether the storage permission has been granted.
     * If so, the ringtone is set.
     * Otherwise, the permission is requested.
     *
     * @param group    context menu group (1 = ringtone, 2 = notification, 3 = alarm)
     * @param position track position
     */
    private void ensureStoragePermission(final int group, final int position) {
        // Stored before the check because the permission prompt and the rationale dialog answer
        // asynchronously, and their callbacks read these fields rather than the parameters.
        pendingPermissionGroup = group;
        pendingPermissionItem = position;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet.
            // See if we need to show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user what's going on, and then request the permission again
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    // On OK the request is made with pendingPermissionGroup as its
                                    // code; the pending fields stay set so
                                    // onRequestPermissionsResult can finish the job.
                                    case Dialog.BUTTON_POSITIVE:
                                        // Ask for permission
                                        ActivityCompat.requestPermissions(Podcast14427.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        // Wait for user to come back to the activity
                                        break;
                                    // Cancel, or any other button value, drops the pending
                                    // request.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or a touch outside does not reach
                                // onClick, so the cancel listener clears the pending request too.
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                // No user explanation needed; just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
                // Wait for user to come back to the activity
            }
        }
        else {
            // We already have permission, just set the ringtone
            switch (group) {
                // Permission already held: the group maps straight to a RingtoneManager type. A
                // group outside 1 to 3 does nothing here but still clears the pending fields
                // below.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks Podcast14427_PlaylistManager to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. The answer comes back as a broadcast: PLAYLIST_LOADED makes
     * PlaylistManagerReceiver adopt the list, and PLAYLIST_NOT_LOADED makes it start an expansion
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.action.LOAD", null,
                this, Podcast14427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast14427_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The same click listener is attached to both buttons and tells them apart by its which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling by back or an outside touch goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener handler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // check if the way we're getting a given track's metadata has already caused errors.
    // If so, don't bother repeating the attempt.
    private boolean isNewHtml(String uri) {
        // Only the most recent failing uri is held in lastBadHtml, so a second failing stream
        // replaces the first, and a null uri always counts as not new.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Used when the app may not yet write system settings: stores the pending request, explains
     * the need, and on OK opens the system screen for this package with request code 50.
     * onActivityResult picks the request up again when the user returns.
     */
    private void requestWriteSettingsAndPlay(int group, int position) {
        pendingPermissionGroup = group;
        pendingPermissionItem = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // canWriteSettings is checked again because the user can come back from the
                // settings screen without granting. If granted and a request is pending, the flow
                // moves on to the storage permission step; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
                        ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;

            default:
                // The result didn't match any of our pending requests
                break;
        }
        // super runs for every request code, including 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }


    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused by setRepeatMode, so a quick run of mode changes updates one toast's
     * text instead of creating a new toast each time.
     */
    private Toast toast = null;
    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter. onCreate builds it directly for a non-expandable list, while
     * PlaylistManagerReceiver replaces it after a load or expansion. CacheRefreshTask reads it off
     * the main thread.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection, or refreshList with a bound service, starts track 0;
     * both clear it after use.
     */
    private boolean playWhenReady;
    private boolean timeBlinkOn = false;

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, then writes it to the
     * title view. The view is looked up lazily because playTrack and onStop drop the cached
     * reference; a layout without R.id.track_title simply shows nothing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setStatusText, for the current-time view; this text is not kept for
     * state saving.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only while the service is bound and holds a playlist that isSamePlaylist considers this
     * one. Previous and next use it to choose between telling the service and moving the local
     * index, and AudioServiceReceiver ignores broadcasts while it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the list's current index first, so the adapter marks the row even when the service is
     * missing, then starts playback through AudioService when both an adapter item and a service
     * exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra is
            // read against this list rather than whatever the service held.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // A saved listening position from the cache service is sent as SEEK_TO; a negative
                // value adds no seek extra. For example progress 90000 is sent as SEEK_TO 90000,
                // while -1 sends nothing.
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Clearing the cached view makes the next setStatusText look the title view up again.
            trackTitleView = null;
            // If the service is not yet bound, the same intent binds it, and the connection
            // callback finishes any pending auto-play.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and for the ringtone type only, a device with telephony. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist's folder and the type,
     * and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Don't set a ringtone if the device has no telephony
                    if (!hasTelephony()) {
                        // Only the ringtone type is refused without telephony; notification and
                        // alarm sounds still go ahead.
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String name = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException; every caller in this class passes one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name);
    }

    /**
     * Lower-cases the fixed word and appends "_event", giving "podcast_event".
     */
    private static String buildEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    /**
     * On connect it takes the service instance from the binder, then reconciles playlists: a
     * service with no list or an empty one gets this list, and one already holding the same list
     * makes the activity and adapter switch to the service's own instance, so both share a single
     * object and its current index. A service holding a different list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName n, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Runs a cache pass now that the service's playing state can be read, then
                // consumes any pending auto-play: an explicit autoPlayTrack wins over
                // playWhenReady, and both are cleared so playback starts only once.
                startCacheRefresh();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playWhenReady = false;
                }
                else if (playWhenReady) {
                    playTrack(0);
                    playWhenReady = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
            // goto_current_track now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Gets the cache service from the binder, selects the shared cache file and preloads this
     * podcast's own one, marks the audio service active when it plays this list, gives the adapter
     * the cache and starts a cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName n, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            // A LOADED broadcast naming either of these two files makes AudioCacheServiceReceiver
            // start another pass, so entries read in later are checked as well.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast14427_cache.dat");

            if (audioService != null) {
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter stops reading cache state once the service is gone.
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; the flag flips only
     * when the view exists, so the blink phase is unchanged while the view is absent.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        boolean mediaAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mediaAvailable = true;
        }
        return mediaAvailable;
    }

    /**
     * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
     * replays it, and onSaveInstanceState keeps it across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu; set for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes through the playlist manager; onStop then saves it and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * With the menu item present, progress shows at once by expanding its action view and the
     * pending flag is cleared; without it, the flag remembers the request until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a later
     * menu creation does not start progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The intent carries only the file name; the list itself goes through the manager's static
     * current-playlist slot, which is filled just before startService so the manager finds this
     * list there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.action.SAVE", null, this,
                Podcast14427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast14427_playlist.json");
        Podcast14427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result.
     * A template list carrying the name, source, shuffle and repeat settings and the detail
     * activity class goes into the manager's static slot first, with no tracks added here; the
     * arrays travel as resource ids in the intent. Progress shows until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast14427_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name =
                "Podcast14427/podcast_playlist_4";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // Shuffle is carried over from the current list, the service or SEQUENTIAL, in that order;
        // repeat starts OFF here and is replaced by the saved mode when PLAYLIST_EXPANDED arrives.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName =
                "com.mivorio.dev430593.app473830.Podcast14427_Episode";

        Podcast14427_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast14427_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast14427_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast14427_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast14427_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast14427_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time, otherwise gives the existing one the current list and
     * cache, then restores the scroll position and handles one pending auto-play. Nothing happens
     * without a recycler view.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast14427);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                boolean isCurrent;
                // An auto-play track starts only if the service is stopped, or paused on a
                // different list; a track already playing, or paused on this list, is left as is.
                // For example, with the service paused on this same list, isCurrent is true and
                // playTrack is skipped. autoPlayTrack is cleared either way.
                if (autoPlayTrack >= 0) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int track = autoPlayTrack;
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(track);
                    }
                    autoPlayTrack = -1;
                }
                else if (!playWhenReady) {
                    return;
                }
                else {
                    // Same rule as the auto-play case, applied to the first track.
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                }
                playWhenReady = false;
            }
        }
    }

    /**
     * Taken from the launching intent's "AutoPlayTrack" extra on a fresh start only; -1 means
     * none. Whichever of refreshList and the audio connection runs first with both a list and a
     * service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * The current list's mode wins, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // getPreferences(0) opens this activity's own private preference file; the stored index
        // defaults to 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row, plus the playlist's playback state name and current
     * index when a list exists. commit writes synchronously, so the values are stored before the
     * caller continues.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully on screen, is stored as
            // 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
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

    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice before
     * onServiceConnected sets audioBound; onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Same pair of flags for the cache service connection.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheTask;

    /**
     * Created with the activity on the main thread, so posted runnables run there; lookup
     * callbacks use it to swap the track info dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service's position on the seek bar and as text, treating -1 as no position and
     * showing "0:00". It posts itself again after 1000 ms only while the service is playing, so
     * the updates stop on their own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private boolean retainingInstance;

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canDo = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canDo = Settings.System.canWrite(this);
        }
        return canDo;
    }

    /**
     * An AsyncTask runs only once, so each pass uses a new instance; the previous one is cancelled
     * with interruption first, and its loop stops at its next isCancelled check.
     */
    private void startCacheRefresh() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    private boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        // False for a missing service or an empty or null file name; otherwise the file at the
        // service's path for that name must exist.
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Sets up the list screen, restores track info and refresh state after recreation, and decides
     * how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14427_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        themeColor = ((themeColor == -1) ? ActivityIdResolver.resolve(this) : themeColor);

        boolean needRestart = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open track info dialog, or a lookup still pending (a saved trackInfoItem), counts
            // as needing a restart, which makes the playlist load below use a max age of 0.
            needRestart = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRestart = true;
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
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play request is read only on a fresh start; after recreation
            // savedInstanceState is non-null, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playWhenReady = false;

        // With the manager idle the activity decides for itself: an expandable list is loaded from
        // the saved file, a plain one is built from the resource arrays and shown at once. While a
        // load is running, the flags from the saved state are kept, recomputed only on a fresh
        // start, and progress shows if the manager is expanding.
        if (!Podcast14427_PlaylistManager.isLoading(this)) {

            // Hasn't started or has finished and the playlist was not yet processed.

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14427_track_types,
                    R.array.Podcast14427_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start passes 86400000 ms (24 hours); recreation with the
                // track info dialog open or a lookup pending passes 0.
                long maxAgeMillis = (!showingTrackInfo && !needRestart) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable: the tracks come from the four resource arrays right here, so the
                // list needs no manager round trip and onStop does not save it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast14427/podcast_playlist_4";
                expander = expander.addTracks(this,
                        R.array.Podcast14427_track_files,
                        R.array.Podcast14427_track_titles,
                        R.array.Podcast14427_track_descriptions,
                        R.array.Podcast14427_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast14427_Episode";
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Started, but not yet finished

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14427_track_types,
                        R.array.Podcast14427_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast14427_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // The rotation is read from the default display of the window service.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * A delayed ad load puts the banner into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Track info dialog state, saved and restored across recreation: showingTrackInfo tells
     * onPrepareDialog to fill dialog 2, trackInfoItem is non-null only while a lookup behind
     * dialog 3 is pending, and the text fields hold what the dialog shows.
     */
    boolean showingTrackInfo;
    MetadataTask trackInfoTask;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last status text, kept so it survives recreation.
     */
    private String statusText;

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate getting-track-info progress.
     * Managed dialogs are created once per id until removeDialog and prepared on every show, so
     * their contents are filled in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not fill and show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the running lookup, drops
                                // the pending item and removes the dialog so the next request gets
                                // a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 gets its text each time it is shown, because its view is reused. Dialog 3 starts
     * the lookup for trackInfoItem; the lookup's listener later calls showTrackInfo, which swaps
     * this progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set; showTrackInfo sets it before calling
                // showDialog(2).
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView textView;
                    View heading;
                    View line;

                    View v = trackInfoView;

                    // A missing title shows the track_has_no_title string. Each optional section
                    // below shows its heading, line and text only for a non-empty value and hides
                    // all three with GONE otherwise, so no empty header remains.
                    textView = (TextView) v.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = v.findViewById(R.id.artist_heading);
                    line = v.findViewById(R.id.artist_line);
                    textView = (TextView) v.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = v.findViewById(R.id.album_heading);
                    line = v.findViewById(R.id.album_line);
                    textView = (TextView) v.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = v.findViewById(R.id.year_heading);
                    line = v.findViewById(R.id.year_line);
                    textView = (TextView) v.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = v.findViewById(R.id.shoutcast_heading);
                    line = v.findViewById(R.id.shoutcast_line);
                    textView = (TextView) v.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = v.findViewById(R.id.description_heading);
                    line = v.findViewById(R.id.description_line);
                    textView = (TextView) v.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; before layout the scroll view has no content height to scroll
                            // into.
                            final ScrollView scrollView = ((ScrollView) v.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams query stream metadata unless the same uri failed last time, in
                    // which case the dialog shows straight away with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    // empty() is compared by identity; a null or empty result
                                    // records the uri as failing before the dialog is shown.
                                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                                        showTrackInfo(item, info);
                                    }
                                    else {
                                        // Remember the failing stream so it isn't queried again
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                    }
                    else {
                        // Other items are looked up without the failure memory: assets through
                        // their file descriptor, anything else by uri.
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // An asset path is the playlist folder plus the uri; for example
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a
                                // null or empty folder leaves the uri as the path.
                                String folder = playlist != null ? playlist.folder : null;
                                String path = uri;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // A missing asset ends the lookup: the pending state is cleared
                                // and a posted runnable removes the progress dialog, so no info
                                // dialog appears.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Dialog 3 shown with no pending item is removed again; the removal is posted
                    // so it runs after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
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

    private int toolbarColor;

    /**
     * -1 means no color, so the last real color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fgColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play hands this list to
     * the service, starts its current track (0 without a list) and logs an analytics event; pause
     * and stop only forward the action; previous and next go to the service when it plays this
     * list and otherwise move the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    String event = buildEventName();
                    String placeId = getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast14427");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    // Update GUI if not in service
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    // Update GUI if not in service
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. Only the playlist's field changes here.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                String resName;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    resName = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    resName = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffle;
                }
                Toast.makeText(this, resName, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat) {
                // A missing list or repeat mode counts as OFF; each press cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reads the mode saved under "REPEAT_MODE" by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity",
                Context.MODE_PRIVATE);
        String name = (pref != null) ? pref.getString("REPEAT_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE",
     * where getSavedRepeatMode reads it whenever a list is loaded or expanded. A null or empty
     * message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && message.length() > 0) {
            if ((message != null) && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Opens the episode screen for the clicked row. Only the index travels in the intent, so the
     * list goes into the manager's static slot first; CLEAR_TOP brings back an existing episode
     * screen instead of stacking a new one, and the launch goes through AdLoader. Negative
     * positions do nothing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast14427_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast14427_PlaylistManager.setCurrentPlaylist(playlist);
        LaunchRequest lr = new LaunchRequest(this, intent);
        AdLoader.launch(this, lr);
    }

    /**
     * Each entry uses the action as its group and the row position as its id, which
     * onContextItemSelected reads back. Remote items not yet cached get download, cancel and
     * stream choices from the cache state; other items get play, pause, stop, rewind and delete
     * from the playlist state. The cache-based choices need a bound cache service, track info
     * needs the item and share needs shareEnabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            int order = 0;
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if ((item != null) && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isCached(item.uri)) {
                    // For example, with cacheEnabled set, a remote item in state NONE gets
                    // download-and-play, download and stream; one that is DOWNLOADING gets only
                    // cancel, plus the playback entries below.
                    if (cacheEnabled) {
                        boolean needDownloadItem = false;
                        String uri = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getState(uri);
                            if ((state != CacheItem.CacheState.QUEUED)
                                    && (state != CacheItem.CacheState.DOWNLOADING)
                                    && (state != CacheItem.CacheState.DOWNLOADED)
                                    && (state != CacheItem.CacheState.PLAYING)) {
                                needDownloadItem = true;
                            }
                        }
                        if (needDownloadItem) {
                            // Download-and-play is withheld while the item is streaming; plain
                            // download is still offered.
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, order,
                                        (R.string.audio_context_menu_download_and_play));
                            }
                            menu.add(12, position, order, (R.string.audio_context_menu_download));
                        }
                    }

                    boolean needCancelDownloadItem;

                    String uri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(uri);
                        needCancelDownloadItem = (state == CacheItem.CacheState.DOWNLOADING);
                    }
                    else {
                        needCancelDownloadItem = false;
                    }

                    if (needCancelDownloadItem) {
                        menu.add(13, position, order, (R.string.audio_context_menu_cancel_download));
                    }

                    boolean needStreamItem = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if ((state != CacheItem.CacheState.STREAMING)
                                && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED)
                                && (state != CacheItem.CacheState.PLAYING)) {
                            needStreamItem = true;
                        }
                    }

                    if (needStreamItem) {
                        menu.add(14, position, order, (R.string.audio_context_menu_stream));
                    }

                    // Current means the service holds this list and this row is its current index.
                    boolean isCurrent = ((audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position));

                    if (isCurrent) {
                        if (audioService.isPlaying()) {
                            menu.add(16, position, order, (R.string.audio_context_menu_pause));
                        }
                    }
                    // Stop needs the current row to be playing or paused, and rewind also needs a
                    // position above 0; for any other row rewind depends on a saved cache progress
                    // above 0.
                    if (isCurrent
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, order, (R.string.audio_context_menu_stop));
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, order, (R.string.audio_context_menu_rewind));
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, order, (R.string.audio_context_menu_rewind));
                        }
                    }
                }
                else {
                    boolean isCurrent = ((audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position));

                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is current and Playing; pause for Playing or
                    // Preparing; stop for any state but Stopped; rewind when the service position
                    // is above 0.
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, order, (R.string.audio_context_menu_play));
                    }

                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, order, (R.string.audio_context_menu_pause));
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, order, (R.string.audio_context_menu_stop));
                        }

                        if ((audioService != null)
                                && (audioService.getPosition() > 0)) {
                            menu.add(18, position, order, (R.string.audio_context_menu_rewind));
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, order, (R.string.audio_context_menu_rewind));
                        }
                    }

                    if (item != null) {
                        // Delete appears only for items the cache already holds.
                        if (cacheService.isCached(item.uri)) {
                            menu.add(19, position, order, (R.string.audio_context_menu_delete));
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, order, (R.string.audio_context_menu_share));
            }
        }
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu and the group selects the
     * action; id -1 and unknown groups go to super. Every known group returns true, even when its
     * enabling flag is off and nothing runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Setting a sound needs both rights: with settings writable the storage permission
                // is checked next, otherwise the write-settings screen is requested first and
                // onActivityResult continues to the storage step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsAndPlay(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsAndPlay(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsAndPlay(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {

                            // An empty share text, from an item with neither title nor uri, falls
                            // back to listening_to with the app's short name.
                            String message = buildTrackTitle(itemToShare);
                            if (message.length() == 0) {
                                String shortName = ActivityIdResolver.getName(this,
                                        themeColor);
                                message = getString(R.string.listening_to, shortName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    // The intent stays null when the list or item is missing, after a toast, so no
                    // share chooser opens.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);
                    // Only remote, non-live items are downloaded. A PendingIntent that plays this
                    // track goes along so the download can start playback when done; with no bound
                    // cache service the same request goes out as a DOWNLOAD intent with AUTOPLAY
                    // extras.
                    if ((itemToDownload != null) && itemToDownload.isRemote()
                            && !itemToDownload.type.isLiveStream()) {
                        int code = RequestCodes.next();
                        PendingIntent pi = buildPlayPendingIntent(this, playlist, position, itemToDownload.title, code);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.downloadFile(itemToDownload.uri, false, true, pi);
                            } else {
                                Intent downloadService = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", itemToDownload.uri);
                                downloadService.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadService);
                            }
                            String event = buildEventName();
                            String placeId = getActivityTitleForAnalytics();
                            FirebaseTracker.logEvent("Podcast", "Play", "Podcast14427");
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);
                    // Plain download: no auto-play, through the bound service or a DOWNLOAD intent
                    // with AUTOPLAY false.
                    if ((itemToDownload != null) && itemToDownload.isRemote()
                            && !itemToDownload.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(itemToDownload.uri, false);
                        } else {
                            Intent downloadService = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", itemToDownload.uri);
                            downloadService.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(downloadService);
                        }
                    }
                }
                break;
            }
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem itemToCancelDownload = playlist.getItem(position);
                    if (itemToCancelDownload != null) {
                        cacheService.cancelDownload(itemToCancelDownload.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Stream and play both go through playTrack, which resumes from a saved cache
                // position when there is one, and both log an analytics event.
                playTrack(position);
                String event = buildEventName();
                String placeId = getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast14427");
                break;

            case 16:
                // Pause and stop act only on the service's current row of this list; the service
                // is marked active with player type 2 before the action is sent.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrent(position);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrent(position);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrent(position);

                    boolean needUpdate = false;
                    // Rewind on the current row seeks the service to 0 and resets the saved
                    // progress; on any other row only the saved progress is reset. Either way the
                    // list is redrawn so the progress it shows updates.
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem it = playlist.getItem(position);
                    if (it != null) {
                        // trackInfoItem must be set before showDialog(3): onPrepareDialog reads it
                        // to start the lookup and removes the dialog when it is null.
                        trackInfoItem = it;
                        showDialog(3);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null) {
                        if (cacheService != null) {
                            // Deletes through the bound service, or with a DELETE intent when none
                            // is bound; the DELETED broadcast then shows a toast for items in this
                            // list.
                            cacheService.deleteCachedFile(itemToDelete.uri);
                        } else {
                            Intent deleteService = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteService.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", itemToDelete.uri);
                            startService(deleteService);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout searched by every findViewById in this class.
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is kept and forced into the toolbar with its icon only when shareMenuEnabled;
     * otherwise it is removed. The refresh item is kept and remembered as refreshItem only when
     * needRefreshAction, and a progress request that arrived earlier is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service holds this list and the list has a
        // current index other than -1.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrent = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                int curTrack = playlist.getCurrentIndex();
                if (isCurrent && (curTrack != -1)) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall to super. The repeat entries apply their mode silently and
        // only with a list; goto opens the episode screen for the current track or shows a toast;
        // refresh saves the scroll position and then re-expands the list.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.preferences: {
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track: {
                handled = true;

                boolean fail = true;

                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    int curTrack = playlist.getCurrentIndex();
                    if (isCurrent && (curTrack != -1)) {
                        // Open the current track's episode
                        Intent intent = new Intent(this, Podcast14427_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", curTrack);
                        Podcast14427_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        fail = false;
                    }
                }

                if (fail) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                handled = true;
                String sharedMessage = "";
                // The service's now-playing text wins when it has a current track, ignoring the
                // no_track placeholder, with the item's uri appended; for example text "Ep 1" and
                // uri "u" give listening_to("Ep 1") followed by " u". Otherwise the playlist's
                // current item goes through buildTrackTitle, and an empty result falls back to the
                // app's short name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        sharedMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sharedMessage.length() > 0) {
                            sharedMessage += " ";
                        }
                        sharedMessage += currentItem.uri;
                    }

                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharedMessage = buildTrackTitle(playlist.getCurrentItem());
                }

                if (sharedMessage.length() == 0) {
                    String shortName = ActivityIdResolver.getName(this,
                            themeColor);
                    sharedMessage = getString(R.string.listening_to, shortName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedMessage);
                startActivity(shareIntent);

                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded list arrives.
                saveListState();
                expandPlaylist();
                String event = buildEventName();
                String placeId = getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast14427");
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and by onSaveInstanceState,
     * which reads the dialog's scroll offset from it.
     */
    View trackInfoView;

    /**
     * Uri of the last stream whose metadata lookup failed; volatile, so a write on one thread is
     * seen by reads on another. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Fills the track info fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String message;
        // With real info the song title, if any, goes below the item title after a blank line, and
        // the status text lists online or offline (non-zero status means online), current and
        // unique listeners, peak, maximum and bitrate, one per line. Without info only the title
        // and description remain. Artist, album and year are always emptied, so onPrepareDialog
        // hides those sections for these lookups.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            message = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            message = "";
        }

        trackInfoShoutcast = message;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup at once, then on the handler's thread removes the progress dialog,
     * fills the fields, resets the scroll and shows dialog 2. showingTrackInfo is set before
     * showDialog because onPrepareDialog fills the view only while it is true.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and current track each time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed list is refreshed on return: an EXPANDED status re-runs the
        // expansion, and a SAVED status reloads the file with a max age of 0x5265C00, the same
        // 86400000 ms that onCreate uses on a fresh start.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast14427_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265C00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the groups passed by ensureStoragePermission. A grant sets the
     * sound for the stored position; a denial, or an empty result array when the request was
     * interrupted, does nothing. The pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Left empty and without a super call, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors the keys read in onCreate. The pending item is saved only while a lookup runs, and
     * the dialog's scroll offset is read from the live view only while the info dialog is showing;
     * otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState
                .putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Binds the audio service, starts and binds the cache service and registers the four local
     * receivers, each only once: the flags and null checks skip work already done, and onStop
     * resets the same flags and fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this,
                    AudioService.class);
            // bindService with BIND_AUTO_CREATE creates the audio service if needed; unlike the
            // cache service it is not also started with startService here.
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds until it is stopped; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (cacheService != null)) {
            // When already bound, the same two cache files are selected and preloaded again.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast14427_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so they hear only broadcasts sent within
        // this app's process.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in order: saves a manager-backed list unless a save is running, cancels the
     * cache pass, unbinds audio, detaches the cache from the adapter, asks the cache to save,
     * unbinds the cache and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast14427_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // requestSave gets the service instance before the field is cleared a few lines below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        // Progress is hidden so a stopped screen does not replay it on the next menu creation.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup and drops the pending item and the service
        // reference before super.onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Brings each cache entry of the playlist back in line with the files on storage and with what
     * the service is playing. It runs off the main thread and reads the activity's playlist and
     * both services once. Cancellation is checked before each item, so onStop can end a long pass
     * early. It returns true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;
            // Local copies, since onStop or onDestroy may clear the fields on the main thread
            // during the pass.
            AudioCacheService cacheService = Podcast14427.this.cacheService;
            Playlist playlist = Podcast14427.this.playlist;
            AudioService audioService = Podcast14427.this.audioService;

            if ((playlist != null) && (cacheService != null)) {
                // Storage availability and the download setting are read once for the whole pass.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list the current item is a placeholder;
                    // isCurrentItem then has no effect, since each use below also requires
                    // isCurrentList.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int numreal = playlist.size();
                    for (int i = 0; (i < numreal) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem ci = cacheService.getCacheItem(uri);
                                // An entry marked available whose storage is gone or whose file is
                                // missing becomes unavailable.
                                if (ci.available) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheService, ci.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheService, ci.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With downloads allowed, a queued remote non-live item is
                                // started; that alone does not count as a change.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !isCurrentItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item mirrors its state: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; a stopped service changes
                            // nothing.
                            if (isCurrentList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only file availability is checked, and playing
                    // states are left alone; continue skips the change flag for entries that are
                    // already consistent.
                    final int numreal = playlist.size();
                    for (int i = 0; (i < numreal) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem ci = cacheService.getCacheItem(uri);
                                if (ci.available) {
                                    if (storageAvailable && isCachedFileAvailable(cacheService, ci.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheService, ci.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; the list is redrawn only for a pass that changed something
            // and was not cancelled.
            if (!isCancelled() && result && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listens for cache service broadcasts. Status changes always redraw the list; downloaded or
     * already-cached events redraw only when the uri is in this playlist; deleting such a uri
     * shows a toast; a LOADED event for either cache file starts a new cache pass; an error shows
     * its message if non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null) {
                    if (from.length() > 0) {
                        if ((playlist != null) && (playlist.indexOfUri(from) != -1)) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null) {
                    if (from.length() > 0) {
                        if ((playlist != null) && (playlist.indexOfUri(from) != -1)) {
                            Toast.makeText(Podcast14427.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    if ((filename.equals("audio_cache.dat") || filename
                            .equals("Podcast14427_cache.dat"))) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast14427.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private CacheSnapshot cacheSource;

    /**
     * Listens for audio service broadcasts and ignores all of them unless the service plays this
     * list. State changes redraw the list, position changes move the seek bar and time text, and
     * an error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int pt = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.formatTime(pos));
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    // Carries the service's current position and state over to the given playlist
    private void syncPlaylistWithService(Playlist list) {
        // Does nothing without a service or list. The index mapping runs only when the service
        // holds a different instance that isSamePlaylist still matches; a different list returns
        // without touching the service. The service's state is then copied, and the service gets
        // this list with player type 2, also when it held none.
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // If the service's own index is missing or no longer holds the item it is
                    // playing, that item is looked up in the new list, first with indexOf and then
                    // by uri. For example, if index 3 no longer holds the playing item and that
                    // item sits at 5 in the new list, the list moves to 5; an item not found
                    // leaves the list's index unchanged.
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.state = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the ringtone result and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts the manager's result. For a loaded or expanded list, isCurrent is computed against
     * the old list before it is replaced, and getShuffleMode is read first as well, so the new
     * list keeps the shuffle mode shown before. The list is then synced with the service, shown,
     * and handed to the service when it had no list or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist()
                                .isSamePlaylist(playlist));

                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist serviceList;
                serviceList = Podcast14427_PlaylistManager.getCurrentPlaylist();

                if (serviceList != null) {
                    playlist = serviceList;
                    // Repeat mode comes from the saved preference and shuffle from getShuffleMode()
                    // every time a list is loaded or expanded, whatever the stored file held.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded list is saved back through the manager; an expanded one is not,
                    // since expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist serviceList;
                serviceList = Podcast14427_PlaylistManager.getCurrentPlaylist();

                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The expansion is over, so progress is hidden even when no list was produced.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING acts, by hiding the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
