/*
 * Runnable that closes dialog 3, opens the review dialog for one AudioItem, fills the review
 * fields with the item's title and path and blank artist, album, genre and comment, and then shows
 * dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

final class TrackDialogRunnable implements Runnable
{
	final Audioplayer_1580231019_966a20bc32 owner;
	final AudioItem item;

	TrackDialogRunnable(Audioplayer_1580231019_966a20bc32 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.showReviewDialog();
		owner.updateTrackDialog();
		owner.reviewTitle = item.title;
		owner.reviewArtist = "";
		owner.reviewAlbum = "";
		owner.reviewGenre = "";
		owner.reviewComment = "";
		owner.reviewSource = item.path;
		owner.setReviewStrings();
		owner.reviewReady = true;
		owner.showDialog(2);
	}
}
