package com.mivorio.dev540217.app705188;

/**
 * Invokes a callback on the player activity when a track's metadata becomes available
 */
final class MetadataListener implements MetadataFetchTask.Listener {
  final Audio225373 owner;
  final AudioItem item;

  MetadataListener(Audio225373 activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onError(String html, int code) {
    // Code -3 stores the html, then falls into default and returns. Code -1 breaks out and stores
    // it below. Other codes are ignored.
    switch (code) {
      case -3:
        owner.lastBadHtml = html;
      default:
        return;
      case -1:
    }
    owner.lastBadHtml = html;
  }

  @Override
  public final void onResult(TrackResult result) {
    owner.showTrackInfo(item, result);
  }

}
