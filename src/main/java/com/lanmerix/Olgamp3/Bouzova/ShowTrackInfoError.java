/*
 * Run on the owner, this removes the searching dialog and then shows a long toast saying the
 * track's information is unavailable.
 */
package com.lanmerix.Olgamp3.Bouzova;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio519660 owner;

    ShowTrackInfoError(Audio519660 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio519660.DIALOG_SEARCHING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
