/*
 * Shows an audio item's info without track details: it removes dialog 3, clears the pending
 * request and resets the dialog, then fills title and description from the item, blanks the other
 * fields, marks info shown and shows dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231835_e2aa3bf611_ItemInfoRunnable implements Runnable {
    final Audioplayer_1580231835_e2aa3bf611 owner;
    final AudioItem item;

    Audioplayer_1580231835_e2aa3bf611_ItemInfoRunnable(Audioplayer_1580231835_e2aa3bf611 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audioplayer_1580231835_e2aa3bf611.clearInfoRequest(this.owner);
        // Unlike the info callback, resetInfoDialog runs before the info fields are filled.
        Audioplayer_1580231835_e2aa3bf611.resetInfoDialog(this.owner);

        this.owner.infoTitle = this.item.title;
        // Artist, album, genre and comment are always blank on this path, as in the info callback
        // when no track info arrives.
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;

        Audioplayer_1580231835_e2aa3bf611.updateInfoFields(this.owner);
        this.owner.infoShown = true;
        this.owner.showDialog(2);
    }
}
