package com.elrizo.sushantsinghrajputsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1592210973_decb4b765e$19 implements Runnable {
    final Audioplayer this$0;

    Audioplayer_1592210973_decb4b765e$19(final Audioplayer this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
