/*
 * Passes each load result, along with its item, to the activity, and keeps the message of status
 * codes -3 and -1 as the activity's errorMessage, ignoring all other codes.
 */
package com.ixvira.mchennyemclyavirgem;

final class TrackLoadListener implements TrackLoader.LoadCallback {
    final Audioplayer_1580231441_6e9bdb248f activity;
    final AudioItem item;

    TrackLoadListener(Audioplayer_1580231441_6e9bdb248f activity,
      AudioItem audioItem) {
	this.activity = activity;
	this.item = audioItem;
    }

    @Override final public void onLoaded(LoadResult result) {
	activity.handleLoadResult(item, result);
    }

    @Override final public void onStatus(String message, int code) {
	if (code == -3 || code == -1) {
	    activity.errorMessage = message;
	}
    }
}
