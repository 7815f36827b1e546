/*
 * Runnable that replaces loading dialog 3 with info dialog 2 for one AudioItem when no tags are
 * read. It first cancels the pending track-info timeout and removes the track-info dialog. Then it
 * sets all six info fields, so composeTrackInfo, which takes only the owner, runs once they hold
 * this item's values. trackInfoShown is set before showDialog(2) is called.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * Fallback that shows the info dialog with only the item's title and path; all other fields are
 * blank.
 */
final class Audioplayer_1592210973_decb4b765e_TrackInfoWithoutTags implements Runnable {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1592210973_decb4b765e_TrackInfoWithoutTags(final Audioplayer owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer.cancelTrackInfoTimeout(owner);
        // Unlike the track-info callback, this runs before the fields are set.
        Audioplayer.removeTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer.composeTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
