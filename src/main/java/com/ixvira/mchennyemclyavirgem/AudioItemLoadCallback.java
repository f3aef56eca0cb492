package com.ixvira.mchennyemclyavirgem;

// callback reporting the loading of an audio item
final class AudioItemLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_1580231919_e873292e6d activity;
	final AudioItem audioItem;

	AudioItemLoadCallback(Audioplayer_1580231919_e873292e6d audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		// The activity'message static handler gets the load result together with the item this callback
		// was made for.
		Audioplayer_1580231919_e873292e6d.onTrackLoaded(activity, audioItem, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only message codes -3 and -1 are stored as the load status message; all others are
		// ignored.
		if (code == -3 || code == -1)
		{
			activity.loadStatusMessage = message;
		}
	}
}
