package com.ixvira.mchennyemclyavirgem;

/**
 * Binds one AudioItem to the activity so that results for that item reach it. Status reports only
 * set the error message.
 */
final class PlaylistLoadCallback
    implements TrackLoader.LoadCallback {
  final Audioplayer_1580231211_38f104e3f2 activity;
  final AudioItem item;

  PlaylistLoadCallback(Audioplayer_1580231211_38f104e3f2 activity, AudioItem audioitem) {
    this.activity = activity;
    item = audioitem;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    Audioplayer_1580231211_38f104e3f2.onTrackLoaded(activity, item, result);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only the status codes -3 and -1 record the message
    if (code == -3 || code == -1) {
      activity.errorMessage = message;
    }
  }
}
