/*
 * A Runnable that removes dialog 3 from the owner and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
   TrackInfoFailureTask(final Podcast14427 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Podcast14427 owner;
}
