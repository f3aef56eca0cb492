/*
 * Passes one track load's outcome back to its screen: onLoaded hands the result and the track it
 * was built for to the screen's static onTrackLoaded, and onStatus keeps some messages in
 * errorMessage.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231730_0b5a53af82_LoadCallback
	implements TrackLoader.LoadCallback
{
	final Audioplayer_1580231730_0b5a53af82 outer;
	final AudioItem item;

	Audioplayer_1580231730_0b5a53af82_LoadCallback(Audioplayer_1580231730_0b5a53af82 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		// The item is the one fixed at construction, so the result is reported for that track.
		Audioplayer_1580231730_0b5a53af82.onTrackLoaded(this.outer, this.item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 carry a message to keep.
		if(code == -3 || code == -1)
			this.outer.errorMessage = message;
	}
}
