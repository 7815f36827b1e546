package com.elrizo.sushantsinghrajputsongs;

/**
 * Fallback that shows the info dialog with only the item's title and path; all other fields are
 * blank.
 */
final class Audioplayer_1592210973_decb4b765e$18 implements Runnable {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1592210973_decb4b765e$18(final Audioplayer this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer.access$5300(this$0);
        // Unlike the track-info callback, this runs before the fields are set.
        Audioplayer.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = item.location;
        Audioplayer.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
