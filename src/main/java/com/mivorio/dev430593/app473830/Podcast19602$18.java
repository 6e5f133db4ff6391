package com.mivorio.dev430593.app473830;

import android.widget.Toast;

/*
 * Internal class to report that track info could not be obtained.
 */
final class Podcast19602$18 implements Runnable {
	@Override
	public final void run()
	{
		// Dialog 3 is closed, and no info dialog follows, only a long toast.
		podcast.removeDialog(3);
        
		Toast toaster = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toaster.show();		
	}
	
	Podcast19602$18(Podcast19602 paramMivorioHTML5Activity)
	{
		podcast = paramMivorioHTML5Activity;
	}

	final Podcast19602 podcast;
}
