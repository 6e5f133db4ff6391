/*
 * Runnable that gives the same result as the listener's null-info path. It closes dialog 3, cleans
 * up the temporary file, takes the title and description from the item, blanks the other fields,
 * then shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast13693$17  implements Runnable {
	Podcast13693$17(Podcast13693 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void run() {
        outer.removeDialog(3);
        outer.cleanupTempTrackFile();
        outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrapeTrackInfoDescription();
        outer.showingTrackInfo = true;
        outer.setupTrackInfoShareMessage();
        outer.showDialog(2);
    }

    private final AudioItem item;
    private final Podcast13693 outer;
}
