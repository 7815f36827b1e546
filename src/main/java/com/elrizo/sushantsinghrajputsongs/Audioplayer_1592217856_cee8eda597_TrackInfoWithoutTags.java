/*
 * Runnable for one AudioItem whose tags are not read. It removes dialog 3, cancels the track-info
 * timeout and removes the track-info dialog before writing any field. The location comes from the
 * item. composeTrackInfo runs once the fields are set, and trackInfoShown is true before dialog 2
 * opens.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Shows the info dialog with only name and path, the tag fields empty. Unlike the callback in
 * Audioplayer_1592217856_cee8eda597_TrackInfoDialogCallback, removeTrackInfoDialog runs here
 * before the fields are filled.
 */
final class Audioplayer_1592217856_cee8eda597_TrackInfoWithoutTags implements Runnable {
    final Audioplayer outer;

    final AudioItem item;

    Audioplayer_1592217856_cee8eda597_TrackInfoWithoutTags(final Audioplayer activity, final AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer.cancelTrackInfoTimeout(outer);
        Audioplayer.removeTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        // The location is the item's own, as in the tag callback.
        outer.infoLocation = item.location;
        Audioplayer.composeTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
