/*
 * Declares a broadcast receiver whose onReceive takes no action for any intent.
 */
package com.ixlerel.dev14133.app171910;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
