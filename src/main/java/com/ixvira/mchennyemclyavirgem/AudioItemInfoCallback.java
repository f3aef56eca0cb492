package com.ixvira.mchennyemclyavirgem;

// callback to get track info
final class AudioItemInfoCallback implements InfoCallback {
	final Audioplayer_1580231919_e873292e6d activity;
	final AudioItem audioItem;

	AudioItemInfoCallback(Audioplayer_1580231919_e873292e6d audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed and the info request cleared before the info dialog is filled and
		// shown.
		activity.removeDialog(3);
		Audioplayer_1580231919_e873292e6d.clearInfoRequest(activity);
		activity.infoName = audioItem.title;
		// A null info still shows the dialog, with name and location filled in and the title,
		// artist and album blank.
		if (info != null)
		{
		    activity.infoTitle = info.title;
		    activity.infoArtist = info.artist;
		    activity.infoAlbum = info.album;
		} else {
		    activity.infoTitle = "";
		    activity.infoArtist = "";
		    activity.infoAlbum = "";
		}
		// The comment field is always cleared; info gives no value for it.
		activity.infoComment = "";
		activity.infoLocation = audioItem.path;
		Audioplayer_1580231919_e873292e6d.updateInfoFields(activity);
		activity.infoReady = true;
		Audioplayer_1580231919_e873292e6d.resetInfoDialog(activity);
		activity.showDialog(2);
	}
}
