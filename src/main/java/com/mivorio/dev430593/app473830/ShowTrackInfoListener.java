/*
 * Fills the host's track fields when track info arrives. The title and description always come
 * from the audio item, while artist, album and year come from the info, or are blanked when it is
 * null. The shoutcast field is cleared, then the view is refreshed, the pending request cleared
 * and dialog 2 shown.
 */
package com.mivorio.dev430593.app473830;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Podcast18271 podcast;
    final AudioItem item;

    ShowTrackInfoListener(Podcast18271 podcast, AudioItem audioItem) {
	this.podcast = podcast;
	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
	podcast.removeDialog(3);
	Podcast18271.hideProgress(podcast);
	podcast.trackTitle = item.title;
	if (info != null) {
	    podcast.trackArtist = info.artist;
	    podcast.trackAlbum = info.album;
	    podcast.trackYear = info.year;
	} else {
	    podcast.trackArtist = "";
	    podcast.trackAlbum = "";
	    podcast.trackYear = "";
	}
	podcast.trackShoutcast = "";
	podcast.trackDescription = item.description;
	Podcast18271.updateTrackInfoView(podcast);
	podcast.showingTrackInfo = true;
	Podcast18271.clearPendingRequest(podcast);
	podcast.showDialog(2);
    }
}
