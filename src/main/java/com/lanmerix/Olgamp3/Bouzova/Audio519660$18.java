package com.lanmerix.Olgamp3.Bouzova;

final class Audio519660$18 implements Runnable {
    final /* synthetic */ Audio519660 owner;
    final /* synthetic */ AudioItem audioItem;

    Audio519660$18(Audio519660 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        // Unlike the track-info path, access$5500 runs here before the fields are filled.
        owner.removeDialog(3);
        Audio519660.access$5300(owner);
        Audio519660.access$5500(owner);

        // Only the item's title and location are known on this path; every other field is blanked.
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackLocation = audioItem.location;
        Audio519660.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
