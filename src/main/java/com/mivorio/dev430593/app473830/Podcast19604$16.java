/*
 * Rebuilds the track info dialog from a TrackInfo lookup for one AudioItem: it closes dialog 3,
 * fills the podcast's track info fields, then recreates, prepares and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast19604$16 implements TrackInfoListener {

	final Podcast19604 podcast;

	final AudioItem item;

	Podcast19604$16(Podcast19604 param, AudioItem param2) {
		podcast = param;
		item = param2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.onDestroyTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.onCreateTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.onPrepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
