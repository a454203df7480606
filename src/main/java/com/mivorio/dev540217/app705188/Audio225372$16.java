/*
 * Relays metadata results to the activity: received metadata is shown for the stored item, and for
 * response codes -3 or -1 the response text is kept in lastBadHtml.
 */
package com.mivorio.dev540217.app705188;

final class Audio225372$16
implements TrackMetadataLoader.LoadCallback
{
	final Audio225372 activity;
	final AudioItem item;

	Audio225372$16(Audio225372 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onResponse(String response, int code) {
		switch (code) {
		case -3:
		case -1:
			this.activity.lastBadHtml = response;
			break;
		default:
		}
	}
}
