package com.elrizo.sushantsinghrajputsongs;

final class Audioplayer_Activity$18 implements Runnable {
  final Audioplayer_Activity owner;
  final AudioItem item;

  Audioplayer_Activity$18(Audioplayer_Activity this$0, AudioItem audioItem) {
    owner = this$0;
    item = audioItem;
  }

  @Override
  public final void run() {
        owner.removeDialog(3);
        Audioplayer_Activity.access$5300(owner);
        // access$5500 runs here before the track fields are filled and before showTrackInfo is
        // set.
        Audioplayer_Activity.access$5500(owner);
        owner.trackTitle = item.title;
        // Same fields as Audioplayer_Activity$17 sets when it gets no track info.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackSource = item.source;
        Audioplayer_Activity.access$5100(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
      }
}
