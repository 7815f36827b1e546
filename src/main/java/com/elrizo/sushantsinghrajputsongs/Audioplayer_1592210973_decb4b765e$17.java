package com.elrizo.sushantsinghrajputsongs;

/**
 * When track info arrives, closes dialog 3, fills the info fields from the item and the returned
 * info, and shows dialog 2.
 */
final class Audioplayer_1592210973_decb4b765e$17 implements TrackInfoCallback {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1592210973_decb4b765e$17(final Audioplayer this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer.access$5300(this$0);
        this$0.infoTitle = item.title;
        // With no track info, artist, album and genre are set to empty strings, so values from a
        // previous item do not carry over.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = item.location;
        Audioplayer.access$5100(this$0);
        // Set before showDialog, so the dialog is shown only after every field is filled.
        this$0.trackInfoShown = true;
        Audioplayer.access$5500(this$0);
        this$0.showDialog(2);
    }
}
