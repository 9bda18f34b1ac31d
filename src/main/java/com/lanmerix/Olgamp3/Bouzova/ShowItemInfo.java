/*
 * Shows a playlist item's own title and location in the owner's track-info dialog with the tag
 * fields blank, after first closing the searching dialog and any earlier track-info dialog.
 */
package com.lanmerix.Olgamp3.Bouzova;

final class ShowItemInfo implements Runnable {
    final Audio519660 owner;
    final AudioItem audioItem;

    ShowItemInfo(Audio519660 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        // Unlike the track-info path, forgetFetchTask runs here before the fields are filled.
        owner.removeDialog(Audio519660.DIALOG_SEARCHING);
        Audio519660.removeTrackInfoDialog(owner);
        Audio519660.forgetFetchTask(owner);

        owner.trackTitle = audioItem.title;
        // Every tag field is overwritten with an empty string, so no tags from an earlier track
        // remain.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackLocation = audioItem.location;
        Audio519660.composeTrackInfoText(owner);
        owner.trackInfoReady = true;
        owner.showDialog(Audio519660.DIALOG_TRACK_INFO);
    }
}
