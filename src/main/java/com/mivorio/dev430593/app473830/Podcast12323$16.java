/*
 * Fills the podcast's track info fields when track info arrives for one item, then removes dialog
 * 3 and shows dialog 2. Title and description always come from the held item, while artist, album
 * and year come from the result.
 */
package com.mivorio.dev430593.app473830;

	final class Podcast12323$16 implements TrackInfoListener 
	{
		final Podcast12323 podcast;
        final AudioItem item;

		Podcast12323$16(Podcast12323 arg0, AudioItem paramJSONObject) {
			this.podcast = arg0;
			this.item = paramJSONObject;
		}
				
		@Override
		public final void onTrackInfo(TrackInfo coverArtTrackInfo) {
            podcast.removeDialog(3);
						
			podcast.discardLayoutData();
						
			podcast.trackInfoTitle = this.item.title;
			if (coverArtTrackInfo != null) {
				podcast.trackInfoArtist = coverArtTrackInfo.artist;
				podcast.trackInfoAlbum = coverArtTrackInfo.album;
				podcast.trackInfoYear = coverArtTrackInfo.year;
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = this.item.description;

			podcast.updateTrackInfoDialog();
						
			podcast.showingTrackInfo = true;

			podcast.clearPendingTrackInfo();
            podcast.showDialog(2);
		}
	}
