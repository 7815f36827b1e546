/*
 * Runnable for the timeout branch of a track-info fetch; unlike the callbacks it leaves the info
 * fields, trackInfoShown and dialog 2 untouched.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.widget.Toast;

final class Audioplayer_1592211260_9d4ad9ab64_TrackInfoTimeout implements Runnable {
  final Audioplayer owner;
  
  Audioplayer_1592211260_9d4ad9ab64_TrackInfoTimeout(Audioplayer owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is closed before the message appears.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
