package com.elrizo.sushantsinghrajputsongs;

/**
 * Download callback for a single item. Status codes other than -3 and -1 leave downloadError
 * unchanged, so it holds the last such message.
 */
final class Audioplayer_1592217856_cee8eda597$16 implements Downloader.DownloadCallback {
    final Audioplayer_1592217856_cee8eda597 outer;

    final AudioItem item;

    Audioplayer_1592217856_cee8eda597$16(final Audioplayer_1592217856_cee8eda597 activity, final AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        Audioplayer_1592217856_cee8eda597.access$3300(outer, item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // only codes -3 and -1 keep the message
        if (code == -3 || code == -1) {
            outer.downloadError = message;
        }
    }
}
