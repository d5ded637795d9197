package com.ixlerel.dev14133.app171910;

/**
 * Shows track info from the item alone, with every stream field set to empty.
 */
final class Audioplayer_1581679910_823c7f424f$18
	implements Runnable
{
	Audioplayer_1581679910_823c7f424f$18(Audioplayer_1581679910_823c7f424f audioplayer, AudioItem audioitem)
	{
		this.this$0 = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, the same order as the callback path.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrack = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audioplayer_1581679910_823c7f424f this$0;
	final AudioItem item;
}
