/*
 * Fills Podcast18270's track-info fields from the AudioItem and the received TrackInfo, blanking
 * artist, album and genre when none arrived. It then flags track info as showing and swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18270$16 implements TrackInfoListener {
	Podcast18270$16(Podcast18270 podcast18270, AudioItem audioitem) {
		outer = podcast18270;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Podcast18270.access$4700(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Podcast18270.access$4500(outer);
		outer.showingTrackInfo = true;
		Podcast18270.access$4900(outer);
		outer.showDialog(2);
	}

	final Podcast18270 outer;
	final AudioItem item;
}
