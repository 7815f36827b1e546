/*
 * TrackInfoCallback bound to the Audioplayer activity and one AudioItem, called with the tags a
 * fetch produced or with null. It closes dialog 3 and cancels the pending track-info timeout. Then
 * it copies title, artist and album from the TrackInfo, takes the location from the item and
 * leaves the comment blank. composeTrackInfo builds the text before the track-info dialog is
 * removed and dialog 2 opens.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Fills the info fields from the tags, sets trackInfoShown, and only then shows dialog 2. Dialog 3 is
 * removed first.
 */
final class Audioplayer_1592217856_cee8eda597_TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer outer;

    final AudioItem item;

    Audioplayer_1592217856_cee8eda597_TrackInfoDialogCallback(final Audioplayer activity, final AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Cancelled before any field is written, as in the other callbacks of this group.
        Audioplayer.cancelTrackInfoTimeout(outer);
        outer.infoTitle = item.title;
        // With no track info, the tag fields become empty strings rather than null.
        if (trackInfo == null) {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        else {
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        }
        outer.infoComment = "";
        // The location always comes from the item, never from the tags.
        outer.infoLocation = item.location;
        Audioplayer.composeTrackInfo(outer);
        outer.trackInfoShown = true;
        // Called after trackInfoShown is set, while the WithoutTags runnable in this group calls
        // it first.
        Audioplayer.removeTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
