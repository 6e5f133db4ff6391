/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the podcast.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast23372$18 implements Runnable
{
	final Podcast23372 podcast;

	Podcast23372$18(Podcast23372 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
