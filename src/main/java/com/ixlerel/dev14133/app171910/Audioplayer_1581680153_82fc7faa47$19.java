/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev14133.app171910;

import android.widget.Toast;

final class Audioplayer_1581680153_82fc7faa47$19 implements Runnable {
	final Audioplayer_1581680153_82fc7faa47 owner;

	Audioplayer_1581680153_82fc7faa47$19(Audioplayer_1581680153_82fc7faa47 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
