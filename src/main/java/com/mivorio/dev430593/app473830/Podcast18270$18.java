/*
 * Removes dialog 3 from Podcast18270 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast18270$18 implements Runnable {
	Podcast18270$18(Podcast18270 podcast18270) {
		outer = podcast18270;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast18270 outer;
}
