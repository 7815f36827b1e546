/*
 * Runs on the main thread once a song's tags are read, or known to be absent. It closes the
 * progress dialog and cancels the timeout, then fills the owner's info fields. It shows dialog 2
 * with the newly composed text.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * When track info arrives, closes dialog 3, fills the info fields from the item and the returned
 * info, and shows dialog 2.
 */
final class Audioplayer_1592210973_decb4b765e_TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1592210973_decb4b765e_TrackInfoDialogCallback(final Audioplayer owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Cancelling here keeps TrackInfoTimeout from running after the info is shown.
        Audioplayer.cancelTrackInfoTimeout(owner);
        // Title and location always come from the playlist item, never from the tags.
        owner.infoTitle = item.title;
        // With no track info, artist, album and genre are set to empty strings, so values from a
        // previous item do not carry over.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always blank.
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer.composeTrackInfo(owner);
        // Set before showDialog, so the dialog is shown only after every field is filled.
        owner.trackInfoShown = true;
        // Removing the cached dialog makes showDialog build dialog 2 again with the new infoText.
        Audioplayer.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
