/*
 * Shows the track-info dialog for an item when no metadata is available. It removes dialog 3,
 * clears the pending metadata task and the stored item, fills the description and title from the
 * item, and blanks the other fields. It then resets the scroll position and shows dialog 2.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679713_0aad7dea81$18 implements Runnable {
   final Audioplayer_1581680153_82fc7faa47 activity;
   final AudioItem item;

   Audioplayer_1581679713_0aad7dea81$18(Audioplayer_1581680153_82fc7faa47 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoDescription = this.item.uri;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
