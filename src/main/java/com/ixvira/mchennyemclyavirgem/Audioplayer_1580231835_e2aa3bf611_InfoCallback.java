/*
 * Receives track information for one audio item and shows it in the owner activity's info dialog:
 * it removes dialog 3, clears the pending info request, fills the info fields, then marks info
 * shown, resets the dialog and shows dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

final class Audioplayer_1580231835_e2aa3bf611_InfoCallback implements InfoCallback {
    final Audioplayer_1580231835_e2aa3bf611 owner;
    final AudioItem item;

    Audioplayer_1580231835_e2aa3bf611_InfoCallback(Audioplayer_1580231835_e2aa3bf611 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        Audioplayer_1580231835_e2aa3bf611.clearInfoRequest(this.owner);

        this.owner.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre blank; title and
        // description come from the item itself.
        if (info != null)
        {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        }
        else
        {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;

        Audioplayer_1580231835_e2aa3bf611.updateInfoFields(this.owner);
        this.owner.infoShown = true;
        Audioplayer_1580231835_e2aa3bf611.resetInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
