/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained; no track-info field
 * is changed.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast12327$18 implements Runnable {
    final Podcast12327 podcast;

    Podcast12327$18( Podcast12327 activity )
    {
        podcast = activity;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog( 3 );
        Toast.makeText( podcast, R.string.unable_to_get_track_info, 1 ).show();
    }
}
