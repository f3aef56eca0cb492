package com.ixvira.mchennyemclyavirgem;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1580231441_6e9bdb248f activity;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1580231441_6e9bdb248f activity,
      AudioItem audioItem) {
	this.activity = activity;
	this.item = audioItem;
    }

    @Override
    public final void run() {
	// Shows the item with no metadata. Unlike TrackInfoListener, refreshPlayer runs here before
	// the fields are set.
	activity.removeDialog(3);
	activity.dismissProgress();
	activity.refreshPlayer();
	activity.title = item.title;
	activity.artist = "";
	activity.album = "";
	activity.year = "";
	activity.genre = "";
	activity.path = item.path;
	activity.updateDisplay();
	activity.infoReady = true;
	activity.showDialog(2);
    }
}
