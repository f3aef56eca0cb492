/*
 * Third handler that onTrackLoaded hands to showLoadResult. Unlike the other two, it leaves the
 * loader, the info fields, infoShown and dialog 2 alone and only reports the failure.
 */
package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

final class Audioplayer_1580231835_e2aa3bf611_InfoErrorRunnable implements Runnable {
    final Audioplayer_1580231835_e2aa3bf611 owner;

    Audioplayer_1580231835_e2aa3bf611_InfoErrorRunnable(Audioplayer_1580231835_e2aa3bf611 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
