/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * blanking artist, album, year and shoutcast after closing the progress dialog and clearing the
 * pending task and track.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679910_823c7f424f$18
	implements Runnable
{
	Audioplayer_1581679910_823c7f424f$18(Audioplayer_1581679910_823c7f424f audioplayer, AudioItem audioitem)
	{
		this.activity = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audioplayer_1581679910_823c7f424f.DIALOG_GET_TRACK_INFO_IN_PROGRESS);
		activity.pendingTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset as on the callback path, so both routes into the dialog leave the same state.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer_1581679910_823c7f424f.Audioplayer_1581679910_823c7f424f_DIALOG_TRACK_INFO);
	}

	final Audioplayer_1581679910_823c7f424f activity;
	final AudioItem item;
}
