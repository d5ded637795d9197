package com.ixlerel.dev14133.app171910;

import android.widget.Toast;

final class Audioplayer_1581679713_0aad7dea81$19 implements Runnable {
   // $FF: synthetic field
   final Audioplayer_1581680153_82fc7faa47 this$0;

   Audioplayer_1581679713_0aad7dea81$19(Audioplayer_1581680153_82fc7faa47 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
