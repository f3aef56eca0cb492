package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

final class Audioplayer_1580231835_e2aa3bf611$19 implements Runnable {
    final Audioplayer_1580231835_e2aa3bf611 owner;

    Audioplayer_1580231835_e2aa3bf611$19(Audioplayer_1580231835_e2aa3bf611 param1)
    {
        this.owner = param1;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
