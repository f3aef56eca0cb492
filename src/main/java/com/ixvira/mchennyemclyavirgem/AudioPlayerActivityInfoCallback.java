/*
 * Fills the activity's info fields for one track when track info arrives, then removes dialog 3
 * and shows dialog 2. A null TrackInfo leaves artist, album and year empty. The title and
 * description always come from the AudioItem given at construction, and the comment is always
 * cleared before updateInfoTexts runs.
 */
package com.ixvira.mchennyemclyavirgem;

/**
 * Info callback that fills in the track info fields and shows the info dialog
 */
final class AudioPlayerActivityInfoCallback implements InfoCallback {

    final AudioPlayerActivity audio;
    final AudioItem item;

    AudioPlayerActivityInfoCallback(AudioPlayerActivity outer, AudioItem item) {
        this.audio = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopInfoLoading();
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateInfoTexts();
        audio.infoDialogShown = true;
        audio.prepareInfoDialog();
        audio.showDialog(2);
    }
}
