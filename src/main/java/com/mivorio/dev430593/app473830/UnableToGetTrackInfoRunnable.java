/*
 * Removes dialog 3 from the host and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Podcast18271 podcast;

    UnableToGetTrackInfoRunnable(Podcast18271 podcast) {
	this.podcast = podcast;
    }

    @Override
    public final void run() {
	podcast.removeDialog(3);
	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
