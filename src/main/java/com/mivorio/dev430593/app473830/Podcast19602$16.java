/*
 * Fills the Podcast19602 track-info fields for one item from a lookup result, then replaces dialog
 * 3 with dialog 2.
 */
package com.mivorio.dev430593.app473830;

/*
 * Internal class to handle track info and show it in the track info dialog.
 */
final class Podcast19602$16 implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo result)
	{		
		podcast.removeDialog(3);
		
		Podcast19602.access$4700(podcast);
		
		podcast.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if(result != null){
			podcast.infoArtist = result.artist;
			podcast.infoAlbum = result.album;
			podcast.infoYear = result.year;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		// Cleared on every call, whatever the lookup returned.
		podcast.infoShoutcast = "";
		
		podcast.infoDescription = item.description;
		Podcast19602.access$4500(podcast);
		podcast.showingTrackInfo = true;
		
		Podcast19602.access$4900(podcast);
		// All fields are set before showDialog(2), so the dialog opens with this item's values.
		podcast.showDialog(2);	
	}

	Podcast19602$16(Podcast19602 paramMivorioHTML5Activity, AudioItem paramAudioItem)
	{
		podcast = paramMivorioHTML5Activity;
		item = paramAudioItem;
	}

    final Podcast19602 podcast;
	final AudioItem item;
}
