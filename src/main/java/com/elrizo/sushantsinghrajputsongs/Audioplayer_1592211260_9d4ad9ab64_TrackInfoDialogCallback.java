package com.elrizo.sushantsinghrajputsongs;

/**
 * TrackInfoCallback for one AudioItem, called with the tags a track-info fetch read or with null.
 * It removes dialog 3, cancels the track-info timeout and fills the owner's info fields from the
 * item and the tags. composeTrackInfo then builds from those fields, trackInfoShown is set, the
 * track-info dialog is removed and dialog 2 opens last.
 */
final class Audioplayer_1592211260_9d4ad9ab64_TrackInfoDialogCallback implements TrackInfoCallback {
  final Audioplayer owner;
  
  final AudioItem item;
  
  Audioplayer_1592211260_9d4ad9ab64_TrackInfoDialogCallback(Audioplayer owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    Audioplayer.cancelTrackInfoTimeout(this.owner);
    // The title comes from the item even when info is not null.
    this.owner.infoTitle = this.item.title;
    // Null info clears artist, album and genre so values from an earlier track don't remain.
    if (info != null) {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoGenre = info.genre;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    } 
    // The comment is always cleared, whatever info holds.
    this.owner.infoComment = "";
    // The location always comes from the item, never from the tags.
    this.owner.infoLocation = this.item.location;
    Audioplayer.composeTrackInfo(this.owner);
    this.owner.trackInfoShown = true;
    // Called after the fields and trackInfoShown are set; the WithoutTags runnable in this group
    // calls it first.
    Audioplayer.removeTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
