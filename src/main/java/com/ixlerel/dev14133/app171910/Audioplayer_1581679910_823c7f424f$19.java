/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying track info
 * could not be obtained; unlike the other paths, it leaves pendingTask and pendingTrack unchanged.
 */
package com.ixlerel.dev14133.app171910;

import android.widget.Toast;

final class Audioplayer_1581679910_823c7f424f$19
	implements Runnable
{
	Audioplayer_1581679910_823c7f424f$19(Audioplayer_1581679910_823c7f424f audioplayer)
	{
		this.activity = audioplayer;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audioplayer_1581679910_823c7f424f.DIALOG_GET_TRACK_INFO_IN_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1581679910_823c7f424f activity;
}
