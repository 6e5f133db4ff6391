/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, clearing artist,
 * album, year and shoutcast; unlike Podcast18266$16 it calls access$4900 before filling the
 * fields.
 */
package com.mivorio.dev430593.app473830;

final class Podcast18266$17 implements Runnable {

	final Podcast18266 this$0;
	final AudioItem val$newItem;

	Podcast18266$17(Podcast18266 podcast, AudioItem item) {
		super();
		this$0 = podcast;
		val$newItem = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Podcast18266.access$4700(this$0);
		Podcast18266.access$4900(this$0);
		this$0.infoTitle = val$newItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$newItem.description;
		Podcast18266.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
