package com.elrizo.sushantsinghrajputsongs;

final class Audioplayer_Activity$17 implements TrackInfoCallback {
  final Audioplayer owner;
  final AudioItem item;

  Audioplayer_Activity$17(Audioplayer activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer.access$5300(owner);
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
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer.access$5100(owner);
        // trackInfoShown is set before access$5500 runs, unlike in Audioplayer_Activity$18.
        owner.trackInfoShown = true;
        Audioplayer.access$5500(owner);
        owner.showDialog(2);
      }
}
