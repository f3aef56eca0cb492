/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the activity's
 * info fields are left as they were.
 */
package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

final class Audioplayer_1580231730_0b5a53af82_InfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1580231730_0b5a53af82 outer;

	Audioplayer_1580231730_0b5a53af82_InfoErrorRunnable(Audioplayer_1580231730_0b5a53af82 activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
