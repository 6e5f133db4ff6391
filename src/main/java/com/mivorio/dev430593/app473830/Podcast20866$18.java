/*
 * A Runnable that removes dialog 3 and shows a toast saying track info could not be obtained;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast20866$18 implements Runnable
{
    final Podcast20866 outer;

    Podcast20866$18(Podcast20866 podcastActivity)
    {
        outer= podcastActivity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
