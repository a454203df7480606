/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * with artist, album, year and Shoutcast blank. It starts the timer before filling the fields.
 */
package com.mivorio.dev540217.app705188;

final class Audio225348$18 implements Runnable {
	Audio225348$18(Audio225348 aaudio225348, AudioItem audioitem) {
		owner = aaudio225348;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoData();
		owner.startTrackInfoTimer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.getTrackInfoTrailer();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio225348 owner;
	private final AudioItem item;
}
