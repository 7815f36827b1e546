/*
 * Runnable for the Audioplayer activity when a track-info fetch gives up; it removes dialog 3 and
 * shows unable_to_get_track_info as a long toast, changing no field.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.widget.Toast;

final class Audioplayer_1592217856_cee8eda597_TrackInfoTimeout implements Runnable {
    final Audioplayer outer;

    Audioplayer_1592217856_cee8eda597_TrackInfoTimeout(final Audioplayer activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is closed and no info dialog follows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
