/*
 * Callback that fills the owner's track-info fields when a lookup finishes, with title and
 * description from the audio item and artist, album and year from the result, then opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoReady implements TrackInfoCallback {
  final Audio225373 owner;
  final AudioItem item;

  TrackInfoReady(Audio225373 activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  final public void onTrackInfoLoaded(TrackInfo info) {
    owner.removeDialog(3);
    owner.setupDialogFields();
    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateDialogFields();
    owner.showingTrackInfo = true;
    owner.finishTrackInfoRequest();
    owner.showDialog(2);
  }

}
