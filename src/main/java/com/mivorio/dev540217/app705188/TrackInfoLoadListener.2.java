/*
 * Forwards a lookup result together with its item to the owner's showTrackInfo. For error codes -3
 * and -1 it keeps the returned HTML in lastBad7Html, and it ignores all other codes.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoLoadListener implements TrackLookup.Listener
{
	final Audio225368 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio225368 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String html, final int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				owner.lastBad7Html = html;
				break;
		}
	}
}
