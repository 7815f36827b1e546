/*
 * Adapts downloader callbacks to one player and one item: results go to a static player method
 * together with that item, and selected status messages are stored on the player.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Download callback bound to one player and item. The result is handed to the player together with
 * that item.
 */
final class SongDownloadCallback
    implements Downloader.DownloadCallback
{

    final Audioplayer audioplayer;
    final AudioItem item;

    SongDownloadCallback(Audioplayer player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audioplayer.onDownloadResult(audioplayer, item, downloadresult);
    }

    /**
     * Any other code leaves lastErrorMessage unchanged, so it holds the most recent message that
     * came with one of those two codes.
     */
    @Override
    public final void onStatus(String message, int code)
    {
        // Only the status codes -3 and -1 keep their message
        if(code == -3 || code == -1)
            audioplayer.lastErrorMessage = message;
    }
}
