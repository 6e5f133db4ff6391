/*
 * Fills the same Podcast18270 track-info fields from the AudioItem alone, leaving artist, album,
 * genre and comment empty. It then flags track info as showing, removes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18270$17 implements Runnable {
	Podcast18270$17(Podcast18270 podcast18270, AudioItem audioitem) {
		outer = podcast18270;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast18270.access$4700(outer);
		Podcast18270.access$4900(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Podcast18270.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Podcast18270 outer;
	final AudioItem item;
}
