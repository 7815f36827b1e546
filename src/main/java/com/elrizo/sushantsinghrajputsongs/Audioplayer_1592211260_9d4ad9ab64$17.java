package com.elrizo.sushantsinghrajputsongs;

final class Audioplayer_1592211260_9d4ad9ab64$17 implements TrackInfoListener {
  final Audioplayer_1592211260_9d4ad9ab64 owner;
  
  final AudioItem item;
  
  Audioplayer_1592211260_9d4ad9ab64$17(Audioplayer_1592211260_9d4ad9ab64 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    Audioplayer_1592211260_9d4ad9ab64.access$5300(this.owner);
    this.owner.trackTitle = this.item.title;
    // Null info clears artist, album and genre so values from an earlier track don't remain.
    if (info != null) {
      this.owner.trackArtist = info.artist;
      this.owner.trackAlbum = info.album;
      this.owner.trackGenre = info.genre;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackGenre = "";
    } 
    // The comment is always cleared, whatever info holds.
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audioplayer_1592211260_9d4ad9ab64.access$5100(this.owner);
    this.owner.trackInfoShown = true;
    Audioplayer_1592211260_9d4ad9ab64.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
