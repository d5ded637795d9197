package com.ixlerel.dev14133.app171910;

import android.widget.Toast;

final class AudioPlayerActivity$19
  implements Runnable
{
  final AudioPlayerActivity audioPlayer;

  AudioPlayerActivity$19(AudioPlayerActivity audioPlayer)
  {
    this.audioPlayer = audioPlayer;
  }
  
  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 1).show();
  }
}
