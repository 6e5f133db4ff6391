/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

final class Podcast30478$18 implements Runnable {
	
		final Podcast30478 podcast;
		
		Podcast30478$18(Podcast30478 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
		    podcast.removeDialog(3); 
		    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
