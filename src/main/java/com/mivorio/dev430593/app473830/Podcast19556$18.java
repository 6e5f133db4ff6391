/*
 * Removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast19556$18 implements Runnable {
    final Podcast19556 owner;

    Podcast19556$18(Podcast19556 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
