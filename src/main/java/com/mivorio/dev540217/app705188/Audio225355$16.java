/*
 * Receives metadata results for one AudioItem and passes the loaded metadata, with the item, to
 * Audio225355.access$3100.
 */
package com.mivorio.dev540217.app705188;

final class Audio225355$16 implements MetadataLoader.LoadCallback {
	final Audio225355 this$0;
	final AudioItem val$item;
	Audio225355$16(final Audio225355 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio225355.access$3100(this.this$0, this.val$item, metadata);
	}
	@Override
	public final void onError(String error, int icyStatusCode) {
		// Only codes -1 and -3 store the error text in lastErrorHtml; every other code is ignored.
		switch (icyStatusCode) {
		case -1: 
		case -3: 
			this.this$0.lastErrorHtml = error;
			break;
		default:
			break;
		}		
	}
}
