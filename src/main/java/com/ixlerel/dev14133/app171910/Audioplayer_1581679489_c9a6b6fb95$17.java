/*
 * Receives the outcome of a track-info lookup for one AudioItem and fills the activity's trackInfo
 * fields from it before showing dialog 2. Dialog 3 is removed and metadataTask is cleared first,
 * and pendingTrack is cleared just before dialog 2 is shown.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679489_c9a6b6fb95$17
  implements TrackInfoCallback
{
  final Audioplayer_1581679489_c9a6b6fb95 audioPlayer;
  final AudioItem item;

  Audioplayer_1581679489_c9a6b6fb95$17(Audioplayer_1581679489_c9a6b6fb95 audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audioPlayer.removeDialog(3);
    this.audioPlayer.metadataTask = null;
    this.audioPlayer.trackInfoTitle = this.item.title;
    // A null trackInfo counts as nothing found: artist, album and year become empty strings, so no
    // value from an earlier track stays behind.
    if (trackInfo != null)
    {
      this.audioPlayer.trackInfoArtist = trackInfo.artist;
      this.audioPlayer.trackInfoAlbum = trackInfo.album;
      this.audioPlayer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audioPlayer.trackInfoArtist = "";
      this.audioPlayer.trackInfoAlbum = "";
      this.audioPlayer.trackInfoYear = "";
    }
    // Always emptied here, whatever trackInfo holds.
    this.audioPlayer.trackInfoShoutcast = "";
    // Title and description always come from the AudioItem, not from trackInfo.
    this.audioPlayer.trackInfoDescription = this.item.description;
    this.audioPlayer.trackInfoScrollY = 0;
    this.audioPlayer.showingTrackInfo = true;
    this.audioPlayer.pendingTrack = null;
    this.audioPlayer.showDialog(2);
  }
}
