/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast;
 * it opens no dialog.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

    final Podcast15898 podcast;
    
    TrackInfoFailure(Podcast15898 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
