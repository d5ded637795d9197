/*
 * Receives the outcome of a stream info fetch for one audio item. A result is forwarded to the
 * outer object's onTrackInfoLoaded together with that item, and an error is handled in onError.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581757983_d4d0f22414$16 implements StreamInfoFetchTask.ResultListener {
    final Audioplayer_1581680153_82fc7faa47 outer;
    final AudioItem audioItem;

    Audioplayer_1581757983_d4d0f22414$16(Audioplayer_1581680153_82fc7faa47 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The captured item is passed along so that the outer object knows which entry the result
        // belongs to.
        this.outer.onTrackInfoLoaded(this.audioItem, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only these two codes record the uri. Any other code is ignored.
        if (code == StreamInfoFetchTask.ERROR_NOT_A_STATUS_PAGE || code == StreamInfoFetchTask.ERROR_NO_ANSWER) {
            this.outer.lastBadUri = uri;
        }
    }
}
