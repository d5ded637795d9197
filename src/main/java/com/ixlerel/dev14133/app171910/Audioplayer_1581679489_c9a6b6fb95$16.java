/*
 * Receives the outcome of a StreamInfoFetchTask for one AudioItem on behalf of the player it was
 * made with. A result goes to the player's loadTrackInfo with that item, and two error codes
 * record the failing uri.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679489_c9a6b6fb95$16
  implements StreamInfoFetchTask.ResultListener
{
  final Audioplayer_1581679489_c9a6b6fb95 audioPlayer;
  final AudioItem item;

  Audioplayer_1581679489_c9a6b6fb95$16(Audioplayer_1581679489_c9a6b6fb95 audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.audioPlayer.loadTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only these two codes keep the stream's uri in lastBadUri; other errors are ignored.
    if ((code == StreamInfoFetchTask.ERROR_NOT_A_STATUS_PAGE) || (code == StreamInfoFetchTask.ERROR_NO_ANSWER)) {
      this.audioPlayer.lastBadUri = uri;
    }
  }
}
