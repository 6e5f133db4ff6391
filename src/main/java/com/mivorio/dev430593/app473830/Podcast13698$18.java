/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * Podcast13698 instance as the Context.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast13698$18
        implements Runnable
{
    Podcast13698$18(final Podcast13698 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

    private final Podcast13698 podcast;
}
