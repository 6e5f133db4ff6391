/*
 * Loads a saved cache file on the IntentService worker thread and answers with a local broadcast
 * that carries every extra of the request, so the receiver can tell which request the answer
 * belongs to.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file
 * name and reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
        String action;
        // A missing extra and a file absent from the app's private storage both report
        // FILE_NOT_FOUND without any read.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            action = "com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // A fresh map with no delete listener, so files deleted for entries dropped over
                // capacity are reported to no one.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.load(this, filename);
                AudioCacheService.registerMap(filename, map);
                action = "com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev430593.app473830.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
