package com.mivorio.dev430593.app473830;

/**
 * TrackInfoListener for displaying the downloaded info.
 *
 * @see TrackInfoListener
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    final Podcast12322 activity;
    final AudioItem item;

    /**
     * Default constructor initialises values passed in.
     *
     * @param activity  owning activity
     * @param item      AudioItem the track info belongs to
     */
    TrackInfoReadyListener(Podcast12322 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // dialog 3 is the progress dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        activity.updateTitle();

        activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty strings instead of null for artist, album
        // and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on every call so a value set earlier is not shown with this track.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription =  item.description;
        activity.showItemControls();
        // The flag and fields are set before showDialog(2) so the dialog sees them.
        activity.showingTrackInfo = true;

        activity.showCurrentTrack();

        activity.showDialog(2);
    }
}
