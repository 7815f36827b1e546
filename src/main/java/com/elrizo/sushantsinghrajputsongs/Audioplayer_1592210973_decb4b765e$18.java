package com.elrizo.sushantsinghrajputsongs;

/**
 * Fallback that shows the info dialog with only the item's title and path; all other fields are
 * blank.
 */
final class Audioplayer_1592210973_decb4b765e$18 implements Runnable {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1592210973_decb4b765e$18(final Audioplayer owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer.access$5300(owner);
        // Unlike the track-info callback, this runs before the fields are set.
        Audioplayer.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
