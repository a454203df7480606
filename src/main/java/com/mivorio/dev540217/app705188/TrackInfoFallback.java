/*
 * Fills the owner's track-info fields from the audio item alone, with empty artist, album, year
 * and shoutcast. It then marks the info as shown and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoFallback implements Runnable {
  final Audio225373 owner;
  final AudioItem item;

  TrackInfoFallback(Audio225373 activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.setupDialogFields();
    owner.finishTrackInfoRequest();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateDialogFields();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
