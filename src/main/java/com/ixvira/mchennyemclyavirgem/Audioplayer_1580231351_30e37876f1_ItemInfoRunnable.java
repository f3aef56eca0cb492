/*
 * Shows the info dialog using only the item's own title and description, with track title, artist,
 * album and extra blanked instead of filled from fetched track info.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231351_30e37876f1_ItemInfoRunnable implements Runnable {

	final Audioplayer_1580231351_30e37876f1 outer;
	
	final AudioItem item;
	
    Audioplayer_1580231351_30e37876f1_ItemInfoRunnable(Audioplayer_1580231351_30e37876f1 player, final AudioItem audioItem)
    {
    	outer = player;
    	item = audioItem;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(3);
      Audioplayer_1580231351_30e37876f1.clearInfoRequest(outer);
      // The dialog is reset before the fields are written and before infoDialogShown is set,
      // whereas the info callback resets it after setting that flag.
      Audioplayer_1580231351_30e37876f1.resetInfoDialog(outer);
      outer.infoItemTitle = item.title;
      outer.infoTitle = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoExtra = "";
      outer.infoDescription = item.description;
      Audioplayer_1580231351_30e37876f1.updateInfoFields(outer);
      outer.infoDialogShown = true;
      outer.showDialog(2);
    }
  }
