/*
 * Shows the track info dialog for one audio item once its metadata lookup ends. It removes dialog
 * 3, clears the pending metadataTask, and fills the outer object's trackInfo fields before calling
 * showDialog(2).
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581757983_d4d0f22414$17 implements TrackInfoCallback {
    final Audioplayer_1581680153_82fc7faa47 outer;
    final AudioItem audioItem;

    Audioplayer_1581757983_d4d0f22414$17(Audioplayer_1581680153_82fc7faa47 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and the third field set to
        // empty strings.
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.genre;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        // The item's uri is shown in the description field, and the scroll position is reset to
        // the top.
        this.outer.trackInfoDescription = this.audioItem.uri;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
    }
}
