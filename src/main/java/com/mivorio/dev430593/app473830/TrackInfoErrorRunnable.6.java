/*
 * Closes dialog 3 on the owning Podcast32239 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Podcast32239 owner;

  TrackInfoErrorRunnable(Podcast32239 audioService) {
    this.owner = audioService;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
