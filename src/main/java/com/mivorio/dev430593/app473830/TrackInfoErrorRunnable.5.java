/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * podcast activity as the context.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class TrackInfoErrorRunnable extends Object 
	implements Runnable {
	
	final Podcast19870 podcast;

	TrackInfoErrorRunnable(final Podcast19870 podcast) {
		super();
		this.podcast = podcast;
	}
	@Override
	public void run() {
		podcast.removeDialog(3);
		
		Toast toast = Toast.makeText(podcast, 
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG);
		toast.show();
		return;
	}
}
