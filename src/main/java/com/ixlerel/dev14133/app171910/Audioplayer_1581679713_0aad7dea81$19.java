/*
 * Removes dialog 3 and shows a long toast telling the user that track info could not be retrieved.
 */
package com.ixlerel.dev14133.app171910;

import android.widget.Toast;

final class Audioplayer_1581679713_0aad7dea81$19 implements Runnable {
   final Audioplayer_1581680153_82fc7faa47 activity;

   Audioplayer_1581679713_0aad7dea81$19(Audioplayer_1581680153_82fc7faa47 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
