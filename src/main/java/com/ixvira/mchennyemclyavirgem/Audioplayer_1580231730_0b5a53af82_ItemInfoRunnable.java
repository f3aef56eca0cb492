/*
 * Fills the activity's info fields from the audio item alone, with no track-info result, then
 * shows dialog 2 in place of dialog 3.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231730_0b5a53af82_ItemInfoRunnable
	implements Runnable
{
	final Audioplayer_1580231730_0b5a53af82 outer;
	final AudioItem item;

	Audioplayer_1580231730_0b5a53af82_ItemInfoRunnable(Audioplayer_1580231730_0b5a53af82 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1580231730_0b5a53af82.clearInfoRequest(this.outer);
		Audioplayer_1580231730_0b5a53af82.resetInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		// Artist, album, genre and comment have no source here, so each is set to an empty string,
		// overwriting any value left from an earlier item.
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audioplayer_1580231730_0b5a53af82.updateInfoFields(this.outer);
		this.outer.trackInfoLoaded = true;
		this.outer.showDialog(2);
	}
}
