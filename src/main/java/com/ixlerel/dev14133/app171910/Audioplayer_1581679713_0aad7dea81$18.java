package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679713_0aad7dea81$18 implements Runnable {
   // $FF: synthetic field
   final Audioplayer_1581679713_0aad7dea81 this$0;
   // $FF: synthetic field
   final AudioItem val$a;

   Audioplayer_1581679713_0aad7dea81$18(Audioplayer_1581679713_0aad7dea81 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1581679713_0aad7dea81.access$4500(this.this$0);
      Audioplayer_1581679713_0aad7dea81.access$4700(this.this$0);
      this.this$0.infoPath = this.val$a.path;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoTitle = this.val$a.title;
      Audioplayer_1581679713_0aad7dea81.access$4300(this.this$0);
      this.this$0.infoLoaded = true;
      this.this$0.showDialog(2);
   }
}
