/*
 * Removes a dialog from the given Podcast14423 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast14423$18 implements Runnable
{
	final Podcast14423 podcast;
	
	Podcast14423$18(Podcast14423 podcast)
	{
		this.podcast = podcast;
	}
	@Override
	public final void run()
	{
    	podcast.removeDialog(3);
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    		.show();
	}
}
