/*
 * A Downloader.DownloadCallback holding one Audioplayer and one AudioItem, so a finished transfer
 * is handed on together with the item it belongs to. Status reports matter only for their message,
 * which is kept for refusals and failures.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Download callback bound to one AudioItem. Results go to the owning activity together with that
 * item.
 */
final class Audioplayer_Activity_SongDownloadCallback implements Downloader.DownloadCallback {
  final Audioplayer owner;
  final AudioItem item;

  Audioplayer_Activity_SongDownloadCallback(Audioplayer activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result) {
        // The item, not result.uri, tells the owner which entry finished.
        Audioplayer.onDownloadResult(owner, item, result);
      }

  @Override
  public final void onStatus(String errorMessage, int exceptionCode) {
        // Only exception codes -3 and -1 record the message. Any other code leaves
        // owner.lastErrorMessage as it was.
        if (exceptionCode == -3 || exceptionCode == -1)
          owner.lastErrorMessage = errorMessage;
      }
}
