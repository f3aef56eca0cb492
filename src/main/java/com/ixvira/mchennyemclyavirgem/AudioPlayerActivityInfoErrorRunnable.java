/*
 * Handles a failed track-info request: it removes the activity's dialog 3 and shows a long toast
 * with the unable_to_get_track_info text, leaving every info field unchanged.
 */
package com.ixvira.mchennyemclyavirgem;

import android.widget.Toast;

/**
 * Runnable that reports a failure to retrieve track info
 */
final class AudioPlayerActivityInfoErrorRunnable implements Runnable {

    final AudioPlayerActivity audio;

    AudioPlayerActivityInfoErrorRunnable(AudioPlayerActivity outer) {
        this.audio = outer;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
