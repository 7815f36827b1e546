/*
 * Carries one download's status and result from the Downloader back to the Audioplayer that
 * started it, together with the song item. Failure texts are stored on the owner, to be shown when
 * a failed result arrives.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Download callback tied to one item. The result goes back to the outer activity together with
 * that item.
 */
final class Audioplayer_1592210973_decb4b765e_SongDownloadCallback implements Downloader.DownloadCallback {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1592210973_decb4b765e_SongDownloadCallback(final Audioplayer owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(final String text, final int code) {
        // Only status codes -3 and -1 update the stored download message; all other codes are
        // ignored.
        if (code == -3 || code == -1) {
            // Written on the download thread and read on the UI thread in onDownloadResult.
            owner.lastErrorMessage = text;
        }
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // Runs on the download thread; onDownloadResult moves to the UI thread.
        Audioplayer.onDownloadResult(owner, item, downloadResult);
    }
}
