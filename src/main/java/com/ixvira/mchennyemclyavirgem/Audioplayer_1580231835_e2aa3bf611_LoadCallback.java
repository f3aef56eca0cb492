/*
 * Routes a track load's callbacks to the screen it was made with: onLoaded passes the result and
 * the stored track to the screen's static onTrackLoaded, while onStatus may record a message on
 * the screen.
 */
package com.ixvira.mchennyemclyavirgem;

/**
 * Callbacks for handling track data
 */
final class Audioplayer_1580231835_e2aa3bf611_LoadCallback implements TrackLoader.LoadCallback {
    final Audioplayer_1580231835_e2aa3bf611 owner;
    final AudioItem item;

    Audioplayer_1580231835_e2aa3bf611_LoadCallback(Audioplayer_1580231835_e2aa3bf611 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        Audioplayer_1580231835_e2aa3bf611.onTrackLoaded(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Other codes are dropped, so errorMessage holds the message of the most recent -3 or -1
        // status and is never cleared here.
        if ((code == -3) || (code == -1))
            this.owner.errorMessage = message;
    }
}
