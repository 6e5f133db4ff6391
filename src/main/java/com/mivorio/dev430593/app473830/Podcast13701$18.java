/*
 * Removes dialog 3 and shows the unable-to-get-track-info toast with duration 1, which is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast13701$18 implements Runnable {
    final Podcast13701 this$0;

    Podcast13701$18(Podcast13701 podcast13701) {
        this.this$0 = podcast13701;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
