/*
 * Runnable that removes dialog 3 from the given Podcast18264 screen and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast18264 podcast;

    TrackInfoErrorRunnable(Podcast18264 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
