/*
 * Runnable that opens info dialog 2 for one AudioItem when no tags are read. Dialog 3, the
 * track-info timeout and the track-info dialog are all dealt with before any field is written.
 * Title and location come from the item, and composeTrackInfo runs only after all six fields are
 * set.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Sets the same fields as the listener does with null info. Unlike the listener, it calls
 * removeTrackInfoDialog before filling them.
 */
final class Audioplayer_1592211260_9d4ad9ab64_TrackInfoWithoutTags implements Runnable {
  final Audioplayer owner;
  
  final AudioItem item;
  
  Audioplayer_1592211260_9d4ad9ab64_TrackInfoWithoutTags(Audioplayer owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audioplayer.cancelTrackInfoTimeout(this.owner);
    Audioplayer.removeTrackInfoDialog(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    // Every info field holds this item's values by now.
    Audioplayer.composeTrackInfo(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
