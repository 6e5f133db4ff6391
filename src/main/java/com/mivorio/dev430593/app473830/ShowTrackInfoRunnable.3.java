/*
 * Shows the track info dialog using only the AudioItem's title and description, with artist,
 * album, year and shoutcast cleared, after removing dialog 3 and cancelling any outstanding track
 * info request.
 */
package com.mivorio.dev430593.app473830;

final class ShowTrackInfoRunnable extends Object 
	implements Runnable {
	
	final Podcast19870 podcast;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Podcast19870 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void run() {
		podcast.removeDialog(3);
		podcast.cancelTrackInfoRequest();
		podcast.resetTrackInfoDisplay();
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoLabels();
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
