/*
 * Track-info callback for one AudioItem that removes dialog 3, fills the radio's info fields with
 * the station title and subtitle and the track's artist, title and album, marks the info dialog as
 * shown and opens dialog 2.
 */
package com.mivorio.dev430593.app473830;

final class Radio162187$16 implements TrackInfoListener {

  Radio162187$16(Radio162187 radio162187, AudioItem audioitem) {
      radio = radio162187;
      item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
      radio.removeDialog(3);
      Radio162187.access$5200(radio);
      radio.infoStationTitle = item.title;
      // A null TrackInfo still shows the dialog, with artist, track title and album blanked.
      if(trackinfo != null)
      {
          radio.infoArtist = trackinfo.artist;
          radio.infoTrackTitle = trackinfo.title;
          radio.infoAlbum = trackinfo.album;
      } else
      {
          radio.infoArtist = "";
          radio.infoTrackTitle = "";
          radio.infoAlbum = "";
      }
      radio.infoDetails = "";
      radio.infoStationSubtitle = item.subtitle;
      Radio162187.access$5000(radio);
      radio.infoDialogShown = true;
      Radio162187.access$5400(radio);

      radio.showDialog(2);
  }

  final Radio162187 radio;
  final AudioItem item;
}
