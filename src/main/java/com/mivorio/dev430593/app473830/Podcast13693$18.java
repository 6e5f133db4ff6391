/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * using the outer object as the Context.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast13693$18  implements Runnable {
	Podcast13693$18(Podcast13693 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
    private final Podcast13693 outer;
}
