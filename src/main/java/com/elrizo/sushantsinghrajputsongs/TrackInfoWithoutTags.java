/*
 * Runs in place of a tag read: it removes dialog 3, cancels the timeout and drops the track info
 * dialog before filling the info fields from the item alone, then composes them and shows dialog
 * 2.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Shows the info dialog with only the item's title and location. Artist, album, genre and comment
 * are cleared.
 */
final class TrackInfoWithoutTags
    implements Runnable
{

    final Audioplayer audioplayer;
    final AudioItem item;

    TrackInfoWithoutTags(Audioplayer player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer.cancelTrackInfoTimeout(audioplayer);
        // Unlike TrackInfoDialogCallback, the track info dialog is removed before the fields are
        // set rather than after they are composed.
        Audioplayer.removeTrackInfoDialog(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.location;
        Audioplayer.composeTrackInfo(audioplayer);
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }
}
