package com.elrizo.sushantsinghrajputsongs;

/**
 * TrackInfoCallback for the Audioplayer activity and one AudioItem, called when a track-info fetch
 * ends with tags or with null. It removes dialog 3, cancels the track-info timeout and fills the
 * owner's info fields. composeTrackInfo builds the text from those fields, trackInfoShown is set,
 * the track-info dialog is removed and dialog 2 is shown.
 */
final class Audioplayer_Activity_TrackInfoDialogCallback implements TrackInfoCallback {
  final Audioplayer owner;
  final AudioItem item;

  Audioplayer_Activity_TrackInfoDialogCallback(Audioplayer activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Cancelled first, so the timeout's toast path is stopped before the fields are filled.
        Audioplayer.cancelTrackInfoTimeout(owner);
        owner.infoTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings, so no field keeps
        // a previous track's value. Title and source always come from the item.
        if (trackInfo != null) {
          owner.infoArtist = trackInfo.artist;
          owner.infoAlbum = trackInfo.album;
          owner.infoGenre = trackInfo.genre;
        } else {
          owner.infoArtist = "";
          owner.infoAlbum = "";
          owner.infoGenre = "";
        }
        // The comment is never taken from the tags.
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer.composeTrackInfo(owner);
        // trackInfoShown is set before removeTrackInfoDialog runs, unlike in
        // Audioplayer_Activity_TrackInfoWithoutTags.
        owner.trackInfoShown = true;
        Audioplayer.removeTrackInfoDialog(owner);
        owner.showDialog(2);
      }
}
