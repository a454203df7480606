/*
 * Metadata callback that passes loaded metadata with its item to the activity's showTrackInfo, and
 * on error keeps the description for some codes only.
 */
package com.mivorio.dev540217.app705188;

import com.mivorio.dev540217.app705188.MetadataFetchTask.LoadCallback;

final class TrackLoadListener implements LoadCallback {
	final Audio225378 activity;
	final AudioItem item;

	TrackLoadListener(final Audio225378 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(final String description, final int errorCode) {
        switch (errorCode) {
        // Only codes -3 and -1 store the description in lastInfoHtml; every other code is ignored.
        case -3:
        case -1:
            activity.lastInfoHtml = description;
            break;
        default:
            break;
        }
    }
}
