package com.mivorio.dev430593.app473830;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache is there.
 */
public final class StorageUtils
{
    /**
     * True when cached files can be read: the storage is mounted, read-only or not.
     */
    public static boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when a download may start: the storage is mounted for writing.
     */
    public static boolean isDownloadAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
