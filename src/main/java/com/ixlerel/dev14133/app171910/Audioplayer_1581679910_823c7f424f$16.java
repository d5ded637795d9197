/*
 * Fetch-result listener for one audio item: a result goes to the activity's prepareTrackInfo
 * together with that item, and some errors record the failing uri on the activity.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581679910_823c7f424f$16 implements StreamInfoFetchTask.ResultListener
{
	Audioplayer_1581679910_823c7f424f$16(Audioplayer_1581679910_823c7f424f audioplayer, AudioItem audioitem)
	{
		this.activity = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		// Passes the item captured at construction, which ties the result to the item the fetch
		// was started for.
		activity.prepareTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only these two codes keep the uri in lastBadUri. Other codes are ignored.
		if (code == StreamInfoFetchTask.ERROR_NOT_A_STATUS_PAGE || code == StreamInfoFetchTask.ERROR_NO_ANSWER)
			activity.lastBadUri = uri;
	}

	final Audioplayer_1581679910_823c7f424f activity;
	final AudioItem item;

}
