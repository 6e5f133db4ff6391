/*
 * When track info arrives, this closes dialog 3 and fills the host's info fields from the item and
 * the TrackInfo. Artist, album and year become empty strings when trackinfo is null. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18266$16 implements TrackInfoListener {

	final Podcast18266 this$0;
	final AudioItem val$newItem;

	Podcast18266$16(Podcast18266 podcast, AudioItem item) {
		super();
		this$0 = podcast;
		val$newItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Podcast18266.access$4700(this$0);
		this$0.infoTitle = val$newItem.title;
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$newItem.description;
		Podcast18266.access$4500(this$0);
		this$0.showingTrackInfo = true;
		Podcast18266.access$4900(this$0);
		// All info fields are set before showDialog(2), so the dialog is shown after they hold
		// this item's values.
		this$0.showDialog(2);
	}
}
