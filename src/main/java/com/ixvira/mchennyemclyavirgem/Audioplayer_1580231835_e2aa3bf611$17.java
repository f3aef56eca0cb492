package com.ixvira.mchennyemclyavirgem;

/**
 * Fills the owner's info fields for one item and shows dialog 2 after dismissing dialog 3.
 */
final class Audioplayer_1580231835_e2aa3bf611$17 implements InfoCallback {
    final Audioplayer_1580231835_e2aa3bf611 owner;
    final AudioItem item;

    Audioplayer_1580231835_e2aa3bf611$17(Audioplayer_1580231835_e2aa3bf611 param1AudioplayerActivity, AudioItem param1AudioItem)
    {
        this.owner = param1AudioplayerActivity;
        this.item = param1AudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.owner.removeDialog(3);
        Audioplayer_1580231835_e2aa3bf611.access$5300(this.owner);

        this.owner.infoTitle = this.item.title;
        // Without track info, artist, album and genre are cleared so values from an earlier track
        // don't show.
        if (paramTrackInfo != null)
        {
            this.owner.infoArtist = paramTrackInfo.artist;
            this.owner.infoAlbum = paramTrackInfo.album;
            this.owner.infoGenre = paramTrackInfo.genre;
        }
        else
        {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;

        Audioplayer_1580231835_e2aa3bf611.access$5100(this.owner);
        // Set before showDialog(2) is called.
        this.owner.infoShown = true;
        Audioplayer_1580231835_e2aa3bf611.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
