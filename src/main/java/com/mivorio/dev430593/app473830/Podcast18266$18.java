/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast18266$18 implements Runnable {

	final Podcast18266 this$0;

	Podcast18266$18(Podcast18266 podcast) {
		super();
		this$0 = podcast;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
