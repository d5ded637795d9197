/*
 * Shows the track info dialog for one audio item with no fetched metadata. It clears the pending
 * task and the stored item, leaves only the title and uri filled, resets the scroll, and calls
 * showDialog(2) after removing dialog 3.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581757983_d4d0f22414$18 implements Runnable {
    final Audioplayer_1581680153_82fc7faa47 outer;
    final AudioItem audioItem;

    Audioplayer_1581757983_d4d0f22414$18(Audioplayer_1581680153_82fc7faa47 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.uri;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
