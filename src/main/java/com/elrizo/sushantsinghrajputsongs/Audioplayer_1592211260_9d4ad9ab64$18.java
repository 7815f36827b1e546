package com.elrizo.sushantsinghrajputsongs;

/**
 * Sets the same fields as the listener does with null info. Unlike the listener, it calls
 * access$5500 before filling them.
 */
final class Audioplayer_1592211260_9d4ad9ab64$18 implements Runnable {
  final Audioplayer_1592211260_9d4ad9ab64 owner;
  
  final AudioItem item;
  
  Audioplayer_1592211260_9d4ad9ab64$18(Audioplayer_1592211260_9d4ad9ab64 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audioplayer_1592211260_9d4ad9ab64.access$5300(this.owner);
    Audioplayer_1592211260_9d4ad9ab64.access$5500(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audioplayer_1592211260_9d4ad9ab64.access$5100(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
