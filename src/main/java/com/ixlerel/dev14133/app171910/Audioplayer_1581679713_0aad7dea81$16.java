package com.ixlerel.dev14133.app171910;

/**
 * Forwards the loader result for one item to the activity. On error, only codes -3 and -1 record
 * the message, and all other codes are ignored.
 */
final class Audioplayer_1581679713_0aad7dea81$16 implements AudioLoader.ResultListener {
   // $FF: synthetic field
   final Audioplayer_1581679713_0aad7dea81 this$0;
   // $FF: synthetic field
   final AudioItem val$a;

   Audioplayer_1581679713_0aad7dea81$16(Audioplayer_1581679713_0aad7dea81 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      Audioplayer_1581679713_0aad7dea81.access$2900(this.this$0, this.val$a, result);
   }

   @Override
   public final void onError(String message, int code) {
      if (code == -3 || code == -1) {
         this.this$0.errorMessage = message;
      }
   }
}
