/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast20699$18
    implements Runnable {

    Podcast20699$18(final Podcast20699 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast20699 podcast;
}
