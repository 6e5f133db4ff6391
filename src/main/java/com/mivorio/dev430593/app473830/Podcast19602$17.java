/*
 * Shows dialog 2 for an item without any lookup result: title and description come from the item
 * and every other info field is blank.
 */
package com.mivorio.dev430593.app473830;

/*
 * Internal class to handle track info when its just not available.
 */
final class Podcast19602$17 implements Runnable {
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// Both accessor calls run here before the fields are filled, whereas Podcast19602$16 calls
		// access$4900 after them.
		Podcast19602.access$4700(podcast);
		Podcast19602.access$4900(podcast);
		
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
	    
		podcast.infoDescription = item.description;		

		Podcast19602.access$4500(podcast);
		podcast.showingTrackInfo = true;
		// showingTrackInfo is set just before the dialog is shown, as in Podcast19602$16.
		podcast.showDialog(2);		
	}

	Podcast19602$17(Podcast19602 paramMivorioHTML5Activity, AudioItem paramAudioItem)
	{
		podcast = paramMivorioHTML5Activity;
		item = paramAudioItem;
	}

	final Podcast19602 podcast;
	final AudioItem item;
}
