/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast18265$18
  implements Runnable
{

    final Podcast18265 podcast;

    Podcast18265$18(Podcast18265 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
