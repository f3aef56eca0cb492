package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a toast that the track info could not be fetched.
 */
final class UnableToGetInfoRunnable
    implements Runnable {
  final Audioplayer_1580231211_38f104e3f2 activity;

  UnableToGetInfoRunnable(Audioplayer_1580231211_38f104e3f2 audioplayer_1580231211_38f104e3f2) {
    activity = audioplayer_1580231211_38f104e3f2;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(
        activity,
        R.string.unable_to_get_track_info,
        1)
        .show();
  }
}
