/*
 * Deletes each given path on a background thread and hands the combined result to the optional
 * callback on the main thread; one failed delete makes the whole run report false.
 */
package com.mivorio.dev430593.app473830;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean succeeded);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean succeeded = true;
        for (String path : paths) {
            // &= does not stop at a failure, so every path is still tried; an empty path list
            // reports true.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded)
    {
        if (callback != null) {
            callback.onComplete(succeeded);
        }
    }
}
