/*
 * Connects one Downloader run to the Audioplayer activity for a single AudioItem. onResult
 * forwards the DownloadResult and the item to Audioplayer.onDownloadResult. onStatus writes
 * lastErrorMessage only for refusals and failures.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Download callback for a single item. Status codes other than -3 and -1 leave lastErrorMessage
 * unchanged, so it holds the last such message.
 */
final class Audioplayer_1592217856_cee8eda597_SongDownloadCallback implements Downloader.DownloadCallback {
    final Audioplayer outer;

    final AudioItem item;

    Audioplayer_1592217856_cee8eda597_SongDownloadCallback(final Audioplayer activity, final AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        Audioplayer.onDownloadResult(outer, item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // only codes -3 and -1 keep the message
        if (code == -3 || code == -1) {
            // In Downloader, -3 means the content type was refused and -1 a failure; percents and
            // -2 for cancelled pass by without a trace.
            outer.lastErrorMessage = message;
        }
    }
}
