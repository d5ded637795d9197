package com.ixlerel.dev14133.app171910;

/**
 * Forwards the loader result for one item to the activity. On error, only codes -3 and -1 record
 * the uri, and all other codes are ignored.
 */
final class Audioplayer_1581679713_0aad7dea81$16 implements StreamInfoFetchTask.ResultListener {
   final Audioplayer_1581680153_82fc7faa47 activity;
   final AudioItem item;

   Audioplayer_1581679713_0aad7dea81$16(Audioplayer_1581680153_82fc7faa47 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.activity.onTrackInfoLoaded(this.item, result);
   }

   @Override
   public final void onError(String uri, int code) {
      if (code == StreamInfoFetchTask.ERROR_NOT_A_STATUS_PAGE || code == StreamInfoFetchTask.ERROR_NO_ANSWER) {
         this.activity.lastBadUri = uri;
      }
   }
}
