/*
 * Saves a registered cache map on the worker thread of an IntentService and answers with a local
 * broadcast naming the file. AudioCacheUpdater calls enterForeground from its onCreate as well.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file and reports SAVED or ERROR
 * with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground at once.
     */
    static void enterForeground(android.app.Service service)
    {
        // Only from Android O on, where a service started with startForegroundService must call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(service.getString(R.string.status_saving_cache))
                            .build());
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR is the default: it stays when findMap finds no map for the name or when writing
        // fails.
        String action = "com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.mivorio.dev430593.app473830.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, the reply copies only the file name, not all the extras of the
        // request.
        result.putExtra("com.mivorio.dev430593.app473830.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
