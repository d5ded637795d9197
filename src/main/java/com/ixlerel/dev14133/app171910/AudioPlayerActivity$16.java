package com.ixlerel.dev14133.app171910;

/**
 * Result listener for a StreamInfoFetchTask started for one AudioItem. It hands the result and
 * that item to the activity.
 */
final class AudioPlayerActivity$16
  implements StreamInfoFetchTask.ResultListener
{
  final AudioPlayerActivity audioPlayer;
  final AudioItem item;

  AudioPlayerActivity$16(AudioPlayerActivity audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    AudioPlayerActivity.access$2900(this.audioPlayer, this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML in lastErrorHtml; other errors are ignored.
    if ((code == -3) || (code == -1)) {
      this.audioPlayer.lastErrorHtml = html;
    }
  }
}
