/*
 * Track-info listener for one AudioItem. It closes dialog 3, removes the temporary track file,
 * fills the outer object's track-info fields from the item and the result, and then prepares the
 * share message and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13693$16 implements TrackInfoListener {
  	private final AudioItem item;
	Podcast13693$16(Podcast13693 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}


    @Override
	public final void onTrackInfo(TrackInfo info) {

        outer.removeDialog(3);
        outer.cleanupTempTrackFile();
        outer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so no values from an earlier track are left
		// behind.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";			
		}

		outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.scrapeTrackInfoDescription();
        outer.showingTrackInfo = true;
        // The share message is built only after every field is set, so it reflects this track.
        outer.setupTrackInfoShareMessage();
        outer.showDialog(2);
    }

    private final Podcast13693 outer;
}
