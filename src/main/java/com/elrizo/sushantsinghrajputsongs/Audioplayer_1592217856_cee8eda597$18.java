package com.elrizo.sushantsinghrajputsongs;

/**
 * Shows the info dialog with only name and path, the tag fields empty. Unlike the callback in $17,
 * access$5500 runs here before the fields are filled.
 */
final class Audioplayer_1592217856_cee8eda597$18 implements Runnable {
    final Audioplayer_1592217856_cee8eda597 outer;

    final AudioItem item;

    Audioplayer_1592217856_cee8eda597$18(final Audioplayer_1592217856_cee8eda597 activity, final AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1592217856_cee8eda597.access$5300(outer);
        Audioplayer_1592217856_cee8eda597.access$5500(outer);
        outer.infoName = item.name;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1592217856_cee8eda597.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
