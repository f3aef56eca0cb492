/*
 * Takes a track-info result for one audio item and copies it into the activity's info fields, then
 * closes dialog 3 and shows dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231730_0b5a53af82_InfoCallback
	implements InfoCallback
{
	final Audioplayer_1580231730_0b5a53af82 outer;
	final AudioItem item;

	Audioplayer_1580231730_0b5a53af82_InfoCallback(Audioplayer_1580231730_0b5a53af82 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		Audioplayer_1580231730_0b5a53af82.clearInfoRequest(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null result still ends in dialog 2; artist, album and genre are set to empty strings
		// so values from an earlier item are not shown.
		if(info != null)
		{
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		} else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		// Comment is blanked in both branches, and title and description come from the item, not
		// from the result.
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;		
		Audioplayer_1580231730_0b5a53af82.updateInfoFields(this.outer);
		this.outer.trackInfoLoaded = true;
		Audioplayer_1580231730_0b5a53af82.resetInfoDialog(this.outer);
		this.outer.showDialog(2);	
	}
}
