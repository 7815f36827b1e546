/*
 * Runnable for the timeout path of a track-info fetch on one Audioplayer; it leaves every info
 * field and trackInfoShown as they are and opens no other dialog.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1592210973_decb4b765e_TrackInfoTimeout implements Runnable {
    final Audioplayer owner;

    Audioplayer_1592210973_decb4b765e_TrackInfoTimeout(final Audioplayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
