/*
 * As a Runnable, removes dialog 3 and shows a toast saying track info could not be obtained;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast20865$18
  implements Runnable
{
  final Podcast20865 podcast;
  
  Podcast20865$18(Podcast20865 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
