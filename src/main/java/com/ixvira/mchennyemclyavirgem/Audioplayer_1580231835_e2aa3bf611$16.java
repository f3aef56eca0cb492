package com.ixvira.mchennyemclyavirgem;

/**
 * Callbacks for handling track data
 */
final class Audioplayer_1580231835_e2aa3bf611$16 implements TrackLoader.LoadCallback {
    final Audioplayer_1580231835_e2aa3bf611 owner;
    final AudioItem item;

    Audioplayer_1580231835_e2aa3bf611$16(Audioplayer_1580231835_e2aa3bf611 param1AudioplayerActivity, AudioItem param1AudioItem)
    {
        this.owner = param1AudioplayerActivity;
        this.item = param1AudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult)
    {
        // Hands the result to the owner together with the item this callback was created for.
        Audioplayer_1580231835_e2aa3bf611.access$3300(this.owner, this.item, paramLoadResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        // Only these two status codes store the message; all other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.owner.errorMessage = paramString;
    }
}
