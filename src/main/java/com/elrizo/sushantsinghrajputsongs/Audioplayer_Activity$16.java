package com.elrizo.sushantsinghrajputsongs;

/**
 * Download callback bound to one AudioItem. Results go to the owning activity together with that
 * item.
 */
final class Audioplayer_Activity$16 implements Downloader.DownloadCallback {
  final Audioplayer_Activity owner;
  final AudioItem item;

  Audioplayer_Activity$16(Audioplayer_Activity this$0, AudioItem audioItem) {
    owner = this$0;
    item = audioItem;
  }

  @Override
  public final void onDownloadResult(DownloadResult result) {
        Audioplayer_Activity.access$3300(owner, item, result);
      }

  @Override
  public final void onFailure(String errorMessage, int exceptionCode) {
        // Only exception codes -3 and -1 record the message. Any other code leaves
        // owner.errorMessage as it was.
        if (exceptionCode == -3 || exceptionCode == -1)
          owner.errorMessage = errorMessage;
      }
}
