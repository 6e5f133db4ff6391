/*
 * Runnable that closes the owner's dialog with id 3 and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable
{
    final Podcast14537 owner;

    TrackInfoErrorTask(Podcast14537 owner)
    {
        super();

        this.owner = owner;
    }


    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(
                this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).
                        show();
    }
}
