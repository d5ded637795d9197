/*
 * Removes dialog 3 and shows a long toast telling the user that track info could not be fetched.
 */
package com.ixlerel.dev14133.app171910;

import android.widget.Toast;

final class Audioplayer_1581757983_d4d0f22414$19 implements Runnable {
    final Audioplayer_1581680153_82fc7faa47 outer;

    Audioplayer_1581757983_d4d0f22414$19(Audioplayer_1581680153_82fc7faa47 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
