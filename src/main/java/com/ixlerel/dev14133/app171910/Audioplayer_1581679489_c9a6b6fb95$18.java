/*
 * Runnable for one AudioItem that shows dialog 2 with only the item's title and description. It
 * removes dialog 3 and drops metadataTask and pendingTrack. It then sets artist, album, year and
 * shoutcast to empty strings and the scroll position to 0 before calling showDialog(2).
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679489_c9a6b6fb95$18
  implements Runnable
{
  final Audioplayer_1581679489_c9a6b6fb95 audioPlayer;
  final AudioItem item;

  Audioplayer_1581679489_c9a6b6fb95$18(Audioplayer_1581679489_c9a6b6fb95 audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    this.audioPlayer.metadataTask = null;
    this.audioPlayer.pendingTrack = null;
    this.audioPlayer.trackInfoTitle = this.item.title;
    this.audioPlayer.trackInfoArtist = "";
    this.audioPlayer.trackInfoAlbum = "";
    this.audioPlayer.trackInfoYear = "";
    this.audioPlayer.trackInfoShoutcast = "";
    this.audioPlayer.trackInfoDescription = this.item.description;
    this.audioPlayer.trackInfoScrollY = 0;
    this.audioPlayer.showingTrackInfo = true;
    this.audioPlayer.showDialog(2);
  }
}
