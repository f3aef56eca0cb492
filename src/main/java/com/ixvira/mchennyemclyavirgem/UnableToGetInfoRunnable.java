/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ixvira.mchennyemclyavirgem;

import android.app.Activity;
import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable {
  final Activity activity;

  UnableToGetInfoRunnable(Activity audioplayer) {
    activity = audioplayer;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(
        activity,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG)
        .show();
  }
}
