package com.ixlerel.dev14133.app171910;

/**
 * Forwards the loader result for one item to the activity. On error, only codes -3 and -1 record
 * the message, and all other codes are ignored.
 */
final class Audioplayer_1581679713_0aad7dea81$16 implements StreamInfoFetchTask.ResultListener {
   // $FF: synthetic field
   final Audioplayer_1581680153_82fc7faa47 this$0;
   // $FF: synthetic field
   final AudioItem val$a;

   Audioplayer_1581679713_0aad7dea81$16(Audioplayer_1581680153_82fc7faa47 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.this$0.onTrackInfoLoaded(this.val$a, result);
   }

   @Override
   public final void onError(String message, int code) {
      if (code == -3 || code == -1) {
         this.this$0.lastHtml = message;
      }
   }
}
