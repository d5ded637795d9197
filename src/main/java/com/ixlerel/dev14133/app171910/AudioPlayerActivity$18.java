package com.ixlerel.dev14133.app171910;

final class AudioPlayerActivity$18
  implements Runnable
{
  final AudioPlayerActivity audioPlayer;
  final AudioItem item;

  AudioPlayerActivity$18(AudioPlayerActivity audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    AudioPlayerActivity.access$4500(this.audioPlayer);
    AudioPlayerActivity.access$4700(this.audioPlayer);
    this.audioPlayer.trackInfoTitle = this.item.title;
    this.audioPlayer.trackInfoArtist = "";
    this.audioPlayer.trackInfoAlbum = "";
    this.audioPlayer.trackInfoYear = "";
    this.audioPlayer.trackInfoShoutcast = "";
    this.audioPlayer.trackInfoDescription = this.item.description;
    AudioPlayerActivity.access$4300(this.audioPlayer);
    this.audioPlayer.showingTrackInfo = true;
    this.audioPlayer.showDialog(2);
  }
}
