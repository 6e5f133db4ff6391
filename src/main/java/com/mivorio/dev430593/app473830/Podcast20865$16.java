/*
 * Fills the track info fields of the Podcast20865 instance from a lookup result and from the
 * item's own title and description, then refreshes the view and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev430593.app473830;

final class Podcast20865$16
  implements TrackInfoListener
{
  final Podcast20865 podcast;
  final AudioItem item;
  
  Podcast20865$16(Podcast20865 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast20865.clearTrackInfoState(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // A null result sets artist, album and year to empty strings, so these fields never hold null
    // here.
    if (paramTrackInfo != null)
    {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Every field is set before prepareTrackInfoView and showDialog, so both read the new values.
    Podcast20865.prepareTrackInfoView(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast20865.notifyTrackInfoChanged(this.podcast);
    this.podcast.showDialog(2);
  }
}
