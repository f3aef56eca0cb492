package com.ixvira.mchennyemclyavirgem;

/**
 * Fills the activity's info fields from the item and the fetched TrackInfo, then shows the info
 * dialog.
 */
final class TrackInfoCallback
    implements InfoCallback {
  final Audioplayer_1580231211_38f104e3f2 activity;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1580231211_38f104e3f2 audioplayer_1580231211_38f104e3f2, AudioItem audioitem) {
    activity = audioplayer_1580231211_38f104e3f2;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    activity.removeDialog(3);
    Audioplayer_1580231211_38f104e3f2.access$5300(activity);
    activity.infoTitle = item.title;
    // A null TrackInfo blanks artist, album and genre, so values from an earlier track are not
    // shown.
    if (ti != null) {
      activity.infoArtist = ti.artist;
      activity.infoAlbum = ti.album;
      activity.infoGenre = ti.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1580231211_38f104e3f2.access$5100(activity);
    activity.trackInfoReady = true;
    Audioplayer_1580231211_38f104e3f2.access$5500(activity);
    // All fields are set before this call, so the dialog is built from this track's values.
    activity.showDialog(2);
  }
}
