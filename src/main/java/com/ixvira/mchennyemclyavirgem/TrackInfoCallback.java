package com.ixvira.mchennyemclyavirgem;

final class TrackInfoCallback implements InfoCallback
{
	final Audioplayer_1580231019_966a20bc32 owner;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1580231019_966a20bc32 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the review fields from the track info (or blanks them when it is null) and shows the review dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the review dialog is shown.
		owner.removeDialog(3);
		owner.showReviewDialog();
		owner.reviewTitle = item.title;
		// A null info blanks the fields so values from an earlier track do not remain.
		if (info != null)
		{
			owner.reviewArtist = info.artist;
			owner.reviewAlbum = info.album;
			owner.reviewGenre = info.genre;
		}
		else
		{
			owner.reviewArtist = "";
			owner.reviewAlbum = "";
			owner.reviewGenre = "";
		}
		owner.reviewComment = "";
		owner.reviewSource = item.source;
		owner.setReviewStrings();
		// Set only after setReviewStrings, right before the dialog update and display.
		owner.reviewReady = true;
		owner.updateTrackDialog();
		owner.showDialog(2);
	}
}
