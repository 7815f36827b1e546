package com.elrizo.sushantsinghrajputsongs;

import android.widget.Toast;

final class Audioplayer$19
    implements Runnable
{

    final Audioplayer audioplayer;

    Audioplayer$19(Audioplayer player)
    {
        audioplayer = player;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
