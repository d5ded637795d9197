/*
 * Runnable that removes dialog 3 and tells the user with a long toast that no track info could be
 * got; the activity's track-info fields are left as they are.
 */
package com.ixlerel.dev14133.app171910;

import android.widget.Toast;

final class Audioplayer_1581679489_c9a6b6fb95$19
  implements Runnable
{
  final Audioplayer_1581679489_c9a6b6fb95 audioPlayer;

  Audioplayer_1581679489_c9a6b6fb95$19(Audioplayer_1581679489_c9a6b6fb95 audioPlayer)
  {
    this.audioPlayer = audioPlayer;
  }
  
  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
