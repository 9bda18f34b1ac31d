package com.lanmerix.Olgamp3.Bouzova;

import android.widget.Toast;

final class Audio519660$19 implements Runnable {
    final /* synthetic */ Audio519660 owner;

    Audio519660$19(Audio519660 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
