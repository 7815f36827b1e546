/*
 * Completes a track info request once tags are read: it removes the waiting dialog, cancels the
 * pending timeout, copies the item's title and location and the read tags into the player's info
 * fields, has the player compose them, marks the info as shown and opens dialog 2.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Fills the player's info fields from the track info. A null result leaves artist, album and genre
 * blank. Title and location always come from the item.
 */
final class TrackInfoDialogCallback
    implements TrackInfoCallback
{

    final Audioplayer audioplayer;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audioplayer.removeDialog(3);
        Audioplayer.cancelTrackInfoTimeout(audioplayer);
        audioplayer.infoTitle = item.title;
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        // The comment is cleared on both paths because TrackInfo has no comment field to fill it
        // from.
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.location;
        // Called only after all six info fields are set, so it works from this item's values
        // rather than an earlier request's.
        Audioplayer.composeTrackInfo(audioplayer);
        audioplayer.trackInfoShown = true;
        Audioplayer.removeTrackInfoDialog(audioplayer);
        audioplayer.showDialog(2);
    }
}
