package com.elrizo.sushantsinghrajputsongs;

/**
 * Shows the info dialog with only name and path, the tag fields empty. Unlike the callback in $17,
 * access$5500 runs here before the fields are filled.
 */
final class Audioplayer_1592217856_cee8eda597$18 implements Runnable {
    final Audioplayer outer;

    final AudioItem item;

    Audioplayer_1592217856_cee8eda597$18(final Audioplayer activity, final AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer.access$5300(outer);
        Audioplayer.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
