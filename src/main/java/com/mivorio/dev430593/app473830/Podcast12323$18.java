package com.mivorio.dev430593.app473830;

import android.widget.Toast;

	/**
	 * This closes dialog 3 and shows a toast. The 1 passed to makeText is Toast.LENGTH_LONG.
	 */
	final class Podcast12323$18 implements Runnable
	{
		final Podcast12323 podcast;
		
		Podcast12323$18(Podcast12323 arg0)
		{
			this.podcast = arg0;
		}
				
		@Override
		public final void run() {
            podcast.removeDialog(3);
						
			// Simply tell the user that we could not show them this track info
			Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
		}
	}
