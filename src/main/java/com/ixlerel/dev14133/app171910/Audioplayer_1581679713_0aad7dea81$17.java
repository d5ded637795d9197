package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679713_0aad7dea81$17 implements TrackInfoCallback {
   // $FF: synthetic field
   final Audioplayer_1581680153_82fc7faa47 this$0;
   // $FF: synthetic field
   final AudioItem val$a;

   Audioplayer_1581679713_0aad7dea81$17(Audioplayer_1581680153_82fc7faa47 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.trackInfoDescription = this.val$a.uri;
      if (info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.genre;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoItem = null;
      this.this$0.showDialog(2);
   }
}
