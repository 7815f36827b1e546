package com.elrizo.sushantsinghrajputsongs;

/**
 * Shows the info dialog with only the item's title and location. Artist, album, genre and comment
 * are cleared.
 */
final class Audioplayer$18
    implements Runnable
{

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer$18(Audioplayer player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer.access$5300(audioplayer);
        Audioplayer.access$5500(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.location;
        Audioplayer.access$5100(audioplayer);
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }
}
