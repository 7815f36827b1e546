package com.elrizo.sushantsinghrajputsongs;

final class Audioplayer_Activity$18 implements Runnable {
  final Audioplayer owner;
  final AudioItem item;

  Audioplayer_Activity$18(Audioplayer activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
        owner.removeDialog(3);
        Audioplayer.access$5300(owner);
        // access$5500 runs here before the track fields are filled and before trackInfoShown is
        // set.
        Audioplayer.access$5500(owner);
        owner.infoTitle = item.title;
        // Same fields as Audioplayer_Activity$17 sets when it gets no track info.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
      }
}
