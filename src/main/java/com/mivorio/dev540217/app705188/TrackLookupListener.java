/*
 * Forwards metadata lookup results for one item to its owner. Success shows the item's track info
 * with the metadata; error codes -1 and -3 record the failing uri in lastFailedUrl, and other
 * codes are ignored.
 */
package com.mivorio.dev540217.app705188;

final class TrackLookupListener implements MetadataFetchTask.LoadCallback
{
	final Audio225366 owner;
	final AudioItem item;
	
	TrackLookupListener(Audio225366 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadataLoaded(TrackMetadata metadata)
	{
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onMetadataError(String uri, int responseCode)
	{
		switch (responseCode)
		{
			case -1:
			case -3:
				this.owner.lastFailedUrl = uri;
				break;
		}
	}
}
