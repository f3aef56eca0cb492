package com.ixvira.mchennyemclyavirgem;

/**
 * Binds one AudioItem to the activity so that results for that item reach it. Status reports only
 * set the failed file name.
 */
final class PlaylistLoadCallback
    implements TrackLoader.LoadCallback {
  final Audioplayer_1580231211_38f104e3f2 activity;
  final AudioItem item;

  PlaylistLoadCallback(Audioplayer_1580231211_38f104e3f2 audioplayer_1580231211_38f104e3f2, AudioItem audioitem) {
    activity = audioplayer_1580231211_38f104e3f2;
    item = audioitem;
  }

  @Override
  public final void onLoaded(LoadResult mDownloadResult) {
    Audioplayer_1580231211_38f104e3f2.access$3300(activity, item, mDownloadResult);
  }

  @Override
  public final void onStatus(String mFilename, int mStatus) {
    // Only the status codes -3 and -1 record the file name
    if (mStatus == -3 || mStatus == -1) {
      activity.failedFilename = mFilename;
    }
  }
}
