/*
 * Removes dialog 3 and shows a long toast saying track info could not be read; it holds only the
 * player it acts on.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.widget.Toast;

final class TrackInfoTimeout
    implements Runnable
{

    final Audioplayer audioplayer;

    TrackInfoTimeout(Audioplayer player)
    {
        audioplayer = player;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
