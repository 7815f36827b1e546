package com.elrizo.sushantsinghrajputsongs;

/**
 * Download callback tied to one item. The result goes back to the outer activity together with
 * that item.
 */
final class Audioplayer_1592210973_decb4b765e$16 implements Downloader.DownloadCallback {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1592210973_decb4b765e$16(final Audioplayer this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        item = val$item;
    }

    @Override
    public final void onStatus(final String text, final int n) {
        // Only status codes -3 and -1 update the stored download message; all other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this$0.lastErrorMessage = text;
        }
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Audioplayer.access$3300(this$0, item, downloadResult);
    }
}
