/*
 * Two InfoCallback handlers turn a TrackInfo result into a shown dialog: TrackInfoCallback fills
 * the review fields of one activity, and PlaylistInfoCallback fills the info fields of another.
 * Both close dialog 3, take the title from the AudioItem, copy artist, album and genre from the
 * info or blank them when it is null, clear the comment, set a ready flag and show dialog 2.
 */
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
		owner.removeDialog(3);
		owner.showReviewDialog();
		owner.reviewTitle = item.title;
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
		owner.reviewSource = item.path;
		owner.setReviewStrings();
		owner.reviewReady = true;
		owner.updateTrackDialog();
		owner.showDialog(2);
	}
}

final class PlaylistInfoCallback
    implements InfoCallback {
  final Audioplayer_1580231211_38f104e3f2 activity;
  final AudioItem item;

  PlaylistInfoCallback(Audioplayer_1580231211_38f104e3f2 activity, AudioItem audioitem) {
    this.activity = activity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    // This step clears the pending info request before the fields change; TrackInfoCallback has no
    // such step.
    Audioplayer_1580231211_38f104e3f2.clearInfoRequest(activity);
    activity.infoTitle = item.title;
    if (info != null) {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoGenre = info.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    // Where TrackInfoCallback stores the item's path, this callback takes the item's description.
    activity.infoDescription = item.description;
    Audioplayer_1580231211_38f104e3f2.updateInfoFields(activity);
    activity.trackInfoReady = true;
    Audioplayer_1580231211_38f104e3f2.resetInfoDialog(activity);
    activity.showDialog(2);
  }
}
