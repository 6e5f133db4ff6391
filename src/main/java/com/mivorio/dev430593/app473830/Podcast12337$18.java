/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast12337$18 implements Runnable
{
    final Podcast12337 this$0;

    Podcast12337$18(Podcast12337 paramPodcast12337)
    {
        this.this$0 = paramPodcast12337;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
