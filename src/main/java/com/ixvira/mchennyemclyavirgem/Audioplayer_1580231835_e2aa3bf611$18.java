package com.ixvira.mchennyemclyavirgem;

/**
 * Fallback that shows dialog 2 with only the item's title and description; the other info fields
 * are blank.
 */
final class Audioplayer_1580231835_e2aa3bf611$18 implements Runnable {
    final Audioplayer_1580231835_e2aa3bf611 owner;
    final AudioItem item;

    Audioplayer_1580231835_e2aa3bf611$18(Audioplayer_1580231835_e2aa3bf611 param1AudioplayerActivity, AudioItem param1AudioItem)
    {
        this.owner = param1AudioplayerActivity;
        this.item = param1AudioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audioplayer_1580231835_e2aa3bf611.access$5300(this.owner);
        // Unlike $17, access$5500 runs before the info fields are filled.
        Audioplayer_1580231835_e2aa3bf611.access$5500(this.owner);

        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;

        Audioplayer_1580231835_e2aa3bf611.access$5100(this.owner);
        this.owner.infoShown = true;
        this.owner.showDialog(2);
    }
}
