/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1580231441_6e9bdb248f activity;

    TrackInfoErrorTask(Audioplayer_1580231441_6e9bdb248f activity) {
	this.activity = activity;
    }

    @Override
    public final void run() {
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info,
		       Toast.LENGTH_LONG).show();
    }
}
