/*
 * Reads the track, its asset folder and the sound type from the intent, copies the track's bytes
 * into a new media-store audio entry and makes that entry the default sound of the type. It then
 * reports the outcome as a local broadcast and a toast. From Android Q the media store creates the
 * entry first and the bytes are written into its content URI; before Q the file is written
 * straight into the public folder and registered with its path afterwards. open chooses the source
 * by item kind, and copy closes both streams; any IOException or RuntimeException on either path
 * ends in the ERROR broadcast.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, file or remote file) into the shared ringtone, notification or alarm
 * folder through the media store and makes it the default sound of that kind. Answers with a
 * RINGTONE_SET or ERROR local broadcast and a toast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev430593.app473830.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone, and any type other than notification or alarm is named
        // and stored as a ringtone too.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String action;
        String message;
        try {
            // The file name is the last segment of the item's URI, e.g. "sounds/tone.mp3" gives
            // "tone.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three kind flags is true, the one matching the type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file, the track is written into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null URI from insert is turned into an IOException so it takes the error path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Not added to the media store: " + name);
                }
                try {
                    // If opening the output fails, the input is closed here because copy, which
                    // closes both streams, is never reached.
                    InputStream in = open(item, folder);
                    OutputStream out;
                    try {
                        out = getContentResolver().openOutputStream(uri);
                    } catch (IOException | RuntimeException e) {
                        in.close();
                        throw e;
                    }
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // Any failure after the insert removes the entry again, so no empty row is
                    // left in the media store.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a folder that still doesn't exist makes
                // FileOutputStream throw, which ends in ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                InputStream in = open(item, folder);
                OutputStream out;
                try {
                    out = new FileOutputStream(file);
                } catch (IOException | RuntimeException e) {
                    in.close();
                    throw e;
                }
                copy(in, out);
                // The entry is registered only after all bytes are on disk, with DATA pointing at
                // the file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("Not added to the media store: " + file);
                }
            }
            // Reached only when the copy and the registration both succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
            message = getString(R.string.ringtone_set, item.title, typeName);
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
            message = getString(R.string.unable_to_set_ringtone, item.title, typeName);
        }
        Intent result = new Intent(action);
        // LocalBroadcastManager matches categories, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to get this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String toastText = message;
        // onHandleIntent runs on the worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset()) {
            // Asset paths are relative to the folder: folder "tones" and uri "a.mp3" open
            // "tones/a.mp3"; a null or empty folder uses the uri as it is.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // An item that is neither an asset nor a local file is opened as a URL.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // The finally block closes both streams even when a read or write throws, so callers must
        // not close them again.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
