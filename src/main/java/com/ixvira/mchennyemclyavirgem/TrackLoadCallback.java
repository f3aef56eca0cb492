package com.ixvira.mchennyemclyavirgem;

/**
 * Forwards load results and status updates for one item to its owner.
 */
final class TrackLoadCallback implements TrackLoader.LoadCallback
{
	final Audioplayer_1580231019_966a20bc32 owner;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1580231019_966a20bc32 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Passes the load result for the item on to the owner.
	 */
	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.onTrackLoaded(item, result);
	}

	/**
	 * Remembers the reported message when the code is -3 or -1.
	 */
	@Override
	public final void onStatus(String message, int code)
	{
		// Other codes are ignored. The stored message is overwritten each time, even when it is
		// null.
		if (code == -3 || code == -1)
			owner.lastErrorMessage = message;
	}
}
