/*
 * Track-info callback for one audio item: it closes the progress dialog, clears pendingTask and
 * pendingTrack, fills the activity's track-info fields, and then opens the track-info dialog.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679910_823c7f424f$17 implements TrackInfoCallback
{
	Audioplayer_1581679910_823c7f424f$17(Audioplayer_1581679910_823c7f424f audioplayer, AudioItem audioitem)
	{
		this.activity = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(Audioplayer_1581679910_823c7f424f.DIALOG_GET_TRACK_INFO_IN_PROGRESS);
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank; title
		// and description always come from the item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank on this path, whatever the result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		// The fields are all set before this call so the dialog reads the new values.
		activity.showDialog(Audioplayer_1581679910_823c7f424f.Audioplayer_1581679910_823c7f424f_DIALOG_TRACK_INFO);
	}

	final Audioplayer_1581679910_823c7f424f activity;
	final AudioItem item;
}
