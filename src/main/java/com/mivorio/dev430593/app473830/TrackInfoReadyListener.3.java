/*
 * Fills the podcast's track info fields from a TrackInfo result and the item, then shows dialog 2
 * after removing dialog 3 and cancelling the outstanding request.
 */
package com.mivorio.dev430593.app473830;

final class TrackInfoReadyListener extends Object 
	implements TrackInfoListener {

	final Podcast19870 podcast;
	final AudioItem item;
	
	TrackInfoReadyListener(final Podcast19870 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		
		podcast.removeDialog(3);
		
		podcast.cancelTrackInfoRequest();
		
		podcast.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// instead of null.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum =  trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		// The shoutcast field is always cleared, since a TrackInfo supplies only artist, album and
		// year.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoLabels();
		podcast.trackInfoShowing = true;
		podcast.resetTrackInfoDisplay();
		podcast.showDialog(2);
	}
}
