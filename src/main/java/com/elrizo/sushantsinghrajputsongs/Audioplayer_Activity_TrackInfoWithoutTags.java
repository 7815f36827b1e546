/*
 * Runnable that opens info dialog 2 for one AudioItem whose tags are not read. It removes dialog 3
 * and cancels the track-info timeout, then takes title and location from the item and blanks the
 * other fields. composeTrackInfo runs after that, and trackInfoShown is set before showDialog(2).
 */
package com.elrizo.sushantsinghrajputsongs;

final class Audioplayer_Activity_TrackInfoWithoutTags implements Runnable {
  final Audioplayer owner;
  final AudioItem item;

  Audioplayer_Activity_TrackInfoWithoutTags(Audioplayer activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
        owner.removeDialog(3);
        Audioplayer.cancelTrackInfoTimeout(owner);
        // removeTrackInfoDialog runs here before the track fields are filled and before
        // trackInfoShown is set.
        Audioplayer.removeTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        // Same fields as Audioplayer_Activity_TrackInfoDialogCallback sets when it gets no track
        // info.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        // The location is the item's own, as in the tag callback.
        owner.infoLocation = item.location;
        Audioplayer.composeTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
      }
}
