/*
 * Runnable that swaps dialog 3 for track info dialog 2, filled only from the AudioItem's own title
 * and description.
 */
package com.mivorio.dev430593.app473830;

final class Podcast19604$17 implements Runnable {

	final Podcast19604 podcast;

	final AudioItem item;

	Podcast19604$17(Podcast19604 param, AudioItem param2) {
		podcast = param;
		item = param2;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.onDestroyTrackInfoDialog();
		// Only title and description carry values.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Same order as the TrackInfo listener: fields first, then create, mark as showing,
		// prepare and show.
		podcast.onCreateTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.onPrepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
