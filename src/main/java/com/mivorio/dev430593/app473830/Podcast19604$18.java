/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1) saying track info could not be
 * obtained.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast19604$18 implements Runnable {

	final Podcast19604 podcast;

	Podcast19604$18(Podcast19604 param) {
		podcast = param;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, com.mivorio.dev430593.app473830.R.string.unable_to_get_track_info, 1).show();
	}
}
