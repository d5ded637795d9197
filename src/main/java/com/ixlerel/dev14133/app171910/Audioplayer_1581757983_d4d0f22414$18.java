package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581757983_d4d0f22414$18 implements Runnable {
    final Audioplayer_1581757983_d4d0f22414 outer;
    final AudioItem val$audioItem;

    Audioplayer_1581757983_d4d0f22414$18(Audioplayer_1581757983_d4d0f22414 outer, AudioItem audioItem) {
        this.outer = outer;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows the track info with only the item's title and URL. All other fields are blank.
        this.outer.removeDialog(3);
        Audioplayer_1581757983_d4d0f22414.access$4500(this.outer);
        Audioplayer_1581757983_d4d0f22414.access$4700(this.outer);
        this.outer.trackInfoTitle = this.val$audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoUrl = this.val$audioItem.url;
        Audioplayer_1581757983_d4d0f22414.access$4300(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
