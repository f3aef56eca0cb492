/*
 * Passes a track load result for one item to the player's static onTrackLoaded, and keeps the
 * message of status codes -3 and -1 as the player's trackError.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231351_30e37876f1_LoadCallback implements TrackLoader.LoadCallback
{
	Audioplayer_1580231351_30e37876f1_LoadCallback(
			Audioplayer_1580231351_30e37876f1 player,
			AudioItem audioItem)
	{
		this.outer = player;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audioplayer_1580231351_30e37876f1.onTrackLoaded(this.outer, this.item,
				result);
	}

	@Override
	public final void onStatus(String message,
			int code)
	{
		// Any other code is ignored, so trackError keeps whatever it held before.
		if ((code == -3) || (code == -1)) {
			this.outer.trackError = message;
		}
	}

	final Audioplayer_1580231351_30e37876f1 outer;
	final AudioItem item;
}
