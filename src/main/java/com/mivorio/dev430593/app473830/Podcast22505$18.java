/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast22505$18 implements java.lang.Runnable
{
	final Podcast22505 podcast;
	
	Podcast22505$18(Podcast22505 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
