/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast12321$18 implements Runnable {
   final Podcast12321 podcast;

   Podcast12321$18(Podcast12321 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
   }
}
