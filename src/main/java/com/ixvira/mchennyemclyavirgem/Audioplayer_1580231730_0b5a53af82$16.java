package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231730_0b5a53af82$16
	implements TrackLoader.LoadCallback
{
	final Audioplayer_1580231730_0b5a53af82 outer;
	final AudioItem item;

	Audioplayer_1580231730_0b5a53af82$16(Audioplayer_1580231730_0b5a53af82 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		// The item is captured when the listener is created, so the result is paired with the item
		// this load was started for.
		Audioplayer_1580231730_0b5a53af82.access$3300(this.outer, this.item, loadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 carry a message to keep.
		if(i == -3 || i == -1)
			this.outer.errorMessage = s;
	}
}
