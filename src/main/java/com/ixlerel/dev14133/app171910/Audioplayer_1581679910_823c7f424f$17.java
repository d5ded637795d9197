package com.ixlerel.dev14133.app171910;

/**
 * Fills the track-info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1581679910_823c7f424f$17 implements TrackInfoCallback
{
	Audioplayer_1581679910_823c7f424f$17(Audioplayer_1581679910_823c7f424f audioplayer, AudioItem audioitem)
	{
		this.this$0 = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo streaminfo)
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = item.title;
		// A null result clears artist, album and year so values from an earlier track don't show.
		if (streaminfo != null)
		{
			this$0.trackInfoArtist = streaminfo.artist;
			this$0.trackInfoAlbum = streaminfo.album;
			this$0.trackInfoYear = streaminfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast text is always cleared for a plain track.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}

	final Audioplayer_1581679910_823c7f424f this$0;
	final AudioItem item;
}
