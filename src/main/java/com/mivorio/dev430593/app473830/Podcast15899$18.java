/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast15899$18 implements Runnable {
	final Podcast15899 podcast;

	Podcast15899$18(Podcast15899 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
