package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the cache file it was made for (KEY, PATH,
 * AUDIO_CACHE_FILENAME) and reports SAVED or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.PATH");
        String action = "com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The map of that file as registered, or else as written on disk
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (getFileStreamPath(filename).exists()) {
                    map.load(this, filename);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev430593.app473830.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
