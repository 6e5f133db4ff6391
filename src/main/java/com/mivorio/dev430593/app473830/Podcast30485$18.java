/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast30485$18 implements Runnable {
    final Podcast30485 podcast;

    Podcast30485$18(Podcast30485 podcast1) {
        this.podcast = podcast1;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
