/*
 * Receives fetched track info for one audio item, fills the player's info fields from it and from
 * the item, then removes dialog 3 and shows dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231351_30e37876f1_InfoCallback implements InfoCallback {

	final Audioplayer_1580231351_30e37876f1 outer;
	
	final AudioItem item;
	
    Audioplayer_1580231351_30e37876f1_InfoCallback(Audioplayer_1580231351_30e37876f1 player, AudioItem audioItem)
    {
    	outer = player;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      outer.removeDialog(3);
      Audioplayer_1580231351_30e37876f1.clearInfoRequest(outer);
      outer.infoItemTitle = item.title;
      // A null result still shows the dialog, with title, artist and album blanked so values from
      // an earlier item do not remain.
      if (trackInfo != null)
      {
        outer.infoTitle = trackInfo.title;
        outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
      }
      else
      {
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
      }
      outer.infoExtra = "";
      outer.infoDescription = item.description;
      Audioplayer_1580231351_30e37876f1.updateInfoFields(outer);
      outer.infoDialogShown = true;
      Audioplayer_1580231351_30e37876f1.resetInfoDialog(outer);
      outer.showDialog(2);
    }
  }
