package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581680153_82fc7faa47$16 implements StreamInfoFetchTask.ResultListener {
	final Audioplayer_1581680153_82fc7faa47 owner;
	final AudioItem item;

	Audioplayer_1581680153_82fc7faa47$16(Audioplayer_1581680153_82fc7faa47 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String fileContent, int statusCode) {
		// The content is kept only for the status codes -3 and -1.
		if (statusCode == -3 || statusCode == -1) {
			// Other codes leave the previously kept content in place.
			owner.lastHtml = fileContent;
		}
	}
}
