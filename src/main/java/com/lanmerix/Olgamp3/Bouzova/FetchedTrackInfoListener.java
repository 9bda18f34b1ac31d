/*
 * Callback for a finished track-info fetch. It fills the owner's track fields, taking the title
 * and location from the item and artist, album and year from the fetched track. It then builds the
 * info text, marks it ready, drops the fetch task and shows the info dialog.
 */
package com.lanmerix.Olgamp3.Bouzova;

final class FetchedTrackInfoListener implements TrackInfoListener {
    final Audio519660 owner;
    final AudioItem audioItem;

    FetchedTrackInfoListener(Audio519660 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(Track track) {
        owner.removeDialog(Audio519660.DIALOG_SEARCHING);
        Audio519660.removeTrackInfoDialog(owner);

        owner.trackTitle = audioItem.title;
        // A null track clears artist, album and year to empty strings, so values from an earlier
        // item are not shown.
        if (track == null) {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        } else {
            owner.trackArtist = track.artist;
            owner.trackAlbum = track.album;
            owner.trackYear = track.year;
        }

        owner.trackComment = "";
        owner.trackLocation = audioItem.location;
        Audio519660.composeTrackInfoText(owner);
        owner.trackInfoReady = true;
        Audio519660.forgetFetchTask(owner);
        owner.showDialog(Audio519660.DIALOG_TRACK_INFO);
    }
}
