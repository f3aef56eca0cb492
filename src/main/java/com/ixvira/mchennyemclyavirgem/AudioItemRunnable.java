/*
 * Fills the activity's track-info fields for an item without any track info, then shows the info
 * dialog. Only the item's title (as the name) and its path (as the location) are kept, and every
 * other field is left blank.
 */
package com.ixvira.mchennyemclyavirgem;

// runnable that shows the track info dialog with empty info fields
final class AudioItemRunnable implements Runnable {
	final Audioplayer_1580231919_e873292e6d activity;
	final AudioItem audioItem;

	AudioItemRunnable(Audioplayer_1580231919_e873292e6d audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1580231919_e873292e6d.clearInfoRequest(activity);
		Audioplayer_1580231919_e873292e6d.resetInfoDialog(activity);
		activity.infoName = audioItem.title;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoLocation = audioItem.path;
		Audioplayer_1580231919_e873292e6d.updateInfoFields(activity);
		// The ready flag is set only after updateInfoFields, so the dialog shown next reads filled
		// fields.
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
