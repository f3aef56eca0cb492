package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231351_30e37876f1$18 implements Runnable {

	final Audioplayer_1580231351_30e37876f1 outer;
	
	final AudioItem item;
	
    Audioplayer_1580231351_30e37876f1$18(Audioplayer_1580231351_30e37876f1 this$0, final AudioItem audioItem)
    {
    	outer = this$0;
    	item = audioItem;
    }

    @Override
    public final void run()
    {
      // Fills the info dialog from the item alone, with every track info field empty.
      outer.removeDialog(3);
      Audioplayer_1580231351_30e37876f1.access$5300(outer);
      Audioplayer_1580231351_30e37876f1.access$5500(outer);
      outer.infoItemTitle = item.title;
      outer.infoTitle = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoExtra = "";
      outer.infoDescription = item.description;
      Audioplayer_1580231351_30e37876f1.access$5100(outer);
      // This flag is set before showDialog(2), as in the track info callback.
      outer.infoDialogShown = true;
      outer.showDialog(2);
    }
  }
