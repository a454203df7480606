/*
 * Shows track info built from the AudioItem alone: it closes dialog 3, resets the owner's fields,
 * sets the title and description with the other fields empty, applies them and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio225367 owner;
    final AudioItem item;

ShowTrackInfoRunnable(Audio225367 audio225367, AudioItem audioitem) {
        owner = audio225367;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.dismissTrackInfoLoading();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
