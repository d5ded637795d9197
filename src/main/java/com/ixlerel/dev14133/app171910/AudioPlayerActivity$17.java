package com.ixlerel.dev14133.app171910;

final class AudioPlayerActivity$17
  implements TrackInfoCallback
{
  final AudioPlayerActivity audioPlayer;
  final AudioItem item;

  AudioPlayerActivity$17(AudioPlayerActivity audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audioPlayer.removeDialog(3);
    AudioPlayerActivity.access$4500(this.audioPlayer);
    this.audioPlayer.trackInfoTitle = this.item.title;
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
    AudioPlayerActivity.access$4300(this.audioPlayer);
    this.audioPlayer.showingTrackInfo = true;
    AudioPlayerActivity.access$4700(this.audioPlayer);
    this.audioPlayer.showDialog(2);
  }
}
