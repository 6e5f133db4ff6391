/*
 * Shows the track-info dialog for an item that has no stream details: it removes dialog 3, hides
 * progress, clears the pending request, fills the title and description from the item, blanks the
 * other track fields, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Podcast18271 podcast;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Podcast18271 podcast, AudioItem audioItem) {
	this.podcast = podcast;
	item = audioItem;
    }

    @Override
    public final void run() {
	podcast.removeDialog(3);
	Podcast18271.hideProgress(podcast);
	Podcast18271.clearPendingRequest(podcast);
	podcast.trackTitle = item.title;
	podcast.trackArtist = "";
	podcast.trackAlbum = "";
	podcast.trackYear = "";
	podcast.trackShoutcast = "";
	podcast.trackDescription = item.description;
	Podcast18271.updateTrackInfoView(podcast);
	podcast.showingTrackInfo = true;
	podcast.showDialog(2);
    }
}
