/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * podcast as its context.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Podcast18268 podcast ;

    TrackInfoErrorRunnable(final Podcast18268 podcast) {
        super() ;
       
        this.podcast = podcast ;
    }

    @Override
    public final void run() {
          podcast.removeDialog(3) ;
        
          Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();       
    } 
}
