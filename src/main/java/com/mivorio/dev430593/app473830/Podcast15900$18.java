/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast15900$18
    implements Runnable
{

    final Podcast15900 this$0;

    Podcast15900$18(Podcast15900 podcast)
    {
        this$0 = podcast;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
