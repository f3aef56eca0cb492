/*
 * Runnable that closes dialog 3 and, with the owner as context, shows a long toast saying track
 * info could not be obtained.
 */
package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1580231019_966a20bc32 owner;

	TrackInfoErrorRunnable(Audioplayer_1580231019_966a20bc32 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
