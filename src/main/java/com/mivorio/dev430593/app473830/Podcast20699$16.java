/*
 * Shows track details for one audio item once they load: it closes dialog 3, clears the track-info
 * fields, then takes the title and description from the item and the artist, album and year from
 * the result, or empty strings when the result is null.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20699$16
    implements TrackInfoListener {

    Podcast20699$16(final Podcast20699 podcast, final AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set, and the dialog is prepared before it
        // is shown.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    final Podcast20699 podcast;
    final AudioItem item;
}
