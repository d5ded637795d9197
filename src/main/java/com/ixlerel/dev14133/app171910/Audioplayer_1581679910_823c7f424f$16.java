package com.ixlerel.dev14133.app171910;

/**
 * Result listener bound to one item.
 */
final class Audioplayer_1581679910_823c7f424f$16 implements StreamInfoFetchTask.ResultListener
{
	Audioplayer_1581679910_823c7f424f$16(Audioplayer_1581679910_823c7f424f audioplayer, AudioItem audioitem)
	{
		this.this$0 = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		this$0.prepareTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	final Audioplayer_1581679910_823c7f424f this$0;
	final AudioItem item;

}
