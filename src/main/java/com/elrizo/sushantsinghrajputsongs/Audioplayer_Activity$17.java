package com.elrizo.sushantsinghrajputsongs;

final class Audioplayer_Activity$17 implements TrackInfoCallback {
  final Audioplayer_Activity owner;
  final AudioItem item;

  Audioplayer_Activity$17(Audioplayer_Activity this$0, AudioItem audioItem) {
    owner = this$0;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_Activity.access$5300(owner);
        owner.trackTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings, so no field keeps
        // a previous track's value. Title and source always come from the item.
        if (trackInfo != null) {
          owner.trackArtist = trackInfo.artist;
          owner.trackAlbum = trackInfo.album;
          owner.trackGenre = trackInfo.genre;
        } else {
          owner.trackArtist = "";
          owner.trackAlbum = "";
          owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackSource = item.source;
        Audioplayer_Activity.access$5100(owner);
        // showTrackInfo is set before access$5500 runs, unlike in Audioplayer_Activity$18.
        owner.showTrackInfo = true;
        Audioplayer_Activity.access$5500(owner);
        owner.showDialog(2);
      }
}
