package com.mivorio.dev430593.app473830;

import android.widget.Toast;

/**
 * Runnable for displaying an error.
 *
 * @see Runnable
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Podcast12322 activity;

    /**
     * Default constructor initialises values passed in.
     *
     * @param activity  owning activity
     */
    TrackInfoErrorRunnable(Podcast12322 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dialog 3 is the progress dialog
        activity.removeDialog(3);

        // Only the progress dialog is removed. The track info fields and dialog 2 are left as they
        // were.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
