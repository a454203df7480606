package com.mivorio.dev540217.app705188;

/**
 * Passes fetch results to the owner. Only codes -1 and -3 store the message in
 * trackInfoErrorMessage. Other codes leave that field as it was.
 */
final class MetadataListener implements MetadataFetchTask.LoadCallback
{
	final Audio225357 owner;
	final AudioItem item;

	MetadataListener(Audio225357 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	//-------implements MetadataFetchTask.LoadCallback-------------------------
	@Override
	public final void onTrackMetadataLoaded(TrackMetadata trackMetadata)
	{
		owner.showTrackInfo(this.item, trackMetadata);
	}
	
	@Override
	public final void onMetadataError(String message, int code)
	{
		switch(code)
		{
		// keep the error message for these codes
		case -3:
		case -1:
			owner.trackInfoErrorMessage = message;
			break;
		default:
			// other errors are ignored
			break;
		}
	}
	//-------end implements MetadataFetchTask.LoadCallback-------------------------

}
