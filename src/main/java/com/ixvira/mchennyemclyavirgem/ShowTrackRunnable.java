/*
 * Fills the activity's info fields from the AudioItem's title and description and blanks the
 * artist, album, genre and comment. It then marks the track info ready and replaces dialog 3 with
 * dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

final class ShowTrackRunnable
    implements Runnable {
  final Audioplayer_1580231211_38f104e3f2 activity;
  final AudioItem item;

  ShowTrackRunnable(Audioplayer_1580231211_38f104e3f2 activity, AudioItem audioitem) {
    this.activity = activity;
    item = audioitem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audioplayer_1580231211_38f104e3f2.clearInfoRequest(activity);
    Audioplayer_1580231211_38f104e3f2.resetInfoDialog(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1580231211_38f104e3f2.updateInfoFields(activity);
    // The flag is set after updateInfoFields and before showDialog(2), so the dialog opens with
    // the fields already filled.
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
