package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

// runnable to let the user know that the track info could not be retrieved
final class UnableToGetInfoRunnable implements Runnable {
	final Audioplayer_1580231919_e873292e6d activity;

	UnableToGetInfoRunnable(Audioplayer_1580231919_e873292e6d audioplayer)
	{
		activity = audioplayer;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 before the toast, as the info paths do before showing their dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
