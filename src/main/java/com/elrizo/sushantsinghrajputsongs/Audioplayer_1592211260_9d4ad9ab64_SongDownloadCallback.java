/*
 * Binds one download to an Audioplayer and an AudioItem, so the static
 * Audioplayer.onDownloadResult learns which item a finished transfer belongs to; status reports
 * only ever touch lastErrorMessage.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Hands the download result to the owner for the given item.
 */
final class Audioplayer_1592211260_9d4ad9ab64_SongDownloadCallback implements Downloader.DownloadCallback {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1592211260_9d4ad9ab64_SongDownloadCallback(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer.onDownloadResult(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 update the owner's status message. All other codes are dropped.
        if ((code == -3) || (code == -1)) {
            // In Downloader, -3 is a refused content type and -1 a failure; progress percents and
            // -2 for cancelled are ignored, so a cancel keeps an earlier message.
            this.owner.lastErrorMessage = message;
        }
    }
}
