/*
 * Fills the podcast's track info fields for one item from only its title and description, blanks
 * artist, album, year and Shoutcast text, and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app473830;

	/** <p>this strategy places the data associated with the item in the track info dialog.</p> */
	final class Podcast12323$17 implements Runnable
	{
		final Podcast12323 podcast;
        final AudioItem item;
		
		Podcast12323$17(Podcast12323 arg0, AudioItem paramJSONObject) 
		{
			this.podcast = arg0;
			this.item = paramJSONObject;
		}
				
		@Override
		public final void run() {
            podcast.removeDialog(3);
			
			podcast.discardLayoutData();

			// Pending track info is cleared here, before the new fields are written.
			podcast.clearPendingTrackInfo();
						
			podcast.trackInfoTitle = this.item.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = this.item.description;

			podcast.updateTrackInfoDialog();
						
			podcast.showingTrackInfo = true;
            podcast.showDialog(2);
		}
	}
