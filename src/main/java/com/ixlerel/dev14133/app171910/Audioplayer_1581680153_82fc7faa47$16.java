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
	public final void onError(String uri, int code) {
		// The uri is kept only for these two codes.
		if (code == StreamInfoFetchTask.ERROR_NOT_A_STATUS_PAGE || code == StreamInfoFetchTask.ERROR_NO_ANSWER) {
			// Other codes leave the previously kept uri in place.
			owner.lastBadUri = uri;
		}
	}
}
