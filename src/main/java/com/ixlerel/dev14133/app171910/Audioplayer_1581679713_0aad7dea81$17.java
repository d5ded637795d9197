/*
 * Callback that fills the activity's track-info fields from fetched metadata and then shows the
 * info dialog. It first removes dialog 3 and clears the pending metadata task. The description and
 * title come from the item, and when info is null the artist, album and year fields become empty.
 * The scroll position resets to the top before dialog 2 is shown.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679713_0aad7dea81$17 implements TrackInfoCallback {
   final Audioplayer_1581680153_82fc7faa47 activity;
   final AudioItem item;

   Audioplayer_1581679713_0aad7dea81$17(Audioplayer_1581680153_82fc7faa47 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;
      this.activity.trackInfoDescription = this.item.uri;
      if (info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.genre;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoItem = null;
      this.activity.showDialog(2);
   }
}
