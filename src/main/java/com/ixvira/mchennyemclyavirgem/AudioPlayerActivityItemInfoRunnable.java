/*
 * Shows the info dialog for an AudioItem without any looked-up track details. It removes dialog 3
 * and stops info loading, fills only the title and description from the item, blanks artist,
 * album, year and comment, and then shows dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

/**
 * Runnable that shows the info dialog with empty track details
 */
final class AudioPlayerActivityItemInfoRunnable implements Runnable {

    final AudioPlayerActivity audio;
    final AudioItem item;

    AudioPlayerActivityItemInfoRunnable(AudioPlayerActivity outer, AudioItem item) {
        this.audio = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopInfoLoading();
        audio.prepareInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateInfoTexts();
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
