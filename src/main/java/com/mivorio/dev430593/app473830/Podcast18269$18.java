/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long Toast on the podcast.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast18269$18 implements Runnable {
    final Podcast18269 podcast;

    Podcast18269$18(final Podcast18269 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(
            podcast,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
