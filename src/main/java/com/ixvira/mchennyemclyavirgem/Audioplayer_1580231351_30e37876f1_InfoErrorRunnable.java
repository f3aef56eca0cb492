/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched. It leaves the
 * pending info request and the info fields untouched.
 */
package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

final class Audioplayer_1580231351_30e37876f1_InfoErrorRunnable implements Runnable
{
	Audioplayer_1580231351_30e37876f1_InfoErrorRunnable(Audioplayer_1580231351_30e37876f1 player) {
		outer = player;
	}

	final Audioplayer_1580231351_30e37876f1 outer;
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
		.show();
	}
}
