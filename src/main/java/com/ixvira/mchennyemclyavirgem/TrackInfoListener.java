/*
 * Fills the activity's track fields from a TrackInfo, with artist, album and year blank when it is
 * null and genre always blank, then updates the display and shows dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

final class TrackInfoListener implements InfoCallback {
    final Audioplayer_1580231441_6e9bdb248f activity;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1580231441_6e9bdb248f activity,
      AudioItem audioItem) {
	this.activity = activity;
	this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
	activity.removeDialog(3);
	activity.dismissProgress();
	activity.title = item.title;
	if (info != null) {
	    activity.artist = info.artist;
	    activity.album = info.album;
	    activity.year = info.year;
	} else {
	    activity.artist = "";
	    activity.album = "";
	    activity.year = "";
	}
	activity.genre = "";
	activity.path = item.path;
	activity.updateDisplay();
	activity.infoReady = true;
	// infoReady is set before this call, so refreshPlayer sees the new fields.
	activity.refreshPlayer();
	activity.showDialog(2);
    }
}
