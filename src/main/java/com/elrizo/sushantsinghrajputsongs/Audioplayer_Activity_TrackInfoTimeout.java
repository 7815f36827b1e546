/*
 * Runnable for a track-info fetch that runs out of time, the counterpart of the callbacks;
 * trackInfoShown and dialog 2 stay untouched.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoTimeout implements Runnable {
  final Audioplayer owner;

  Audioplayer_Activity_TrackInfoTimeout(Audioplayer activity) {
    owner = activity;
  }

  @Override
  public final void run() {
        // Only removes dialog 3 and shows a long toast; no track field changes.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
      }
}
