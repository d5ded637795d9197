package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581757983_d4d0f22414$16 implements StreamInfoFetchTask.ResultListener {
    final Audioplayer_1581680153_82fc7faa47 outer;
    final AudioItem val$audioItem;

    Audioplayer_1581757983_d4d0f22414$16(Audioplayer_1581680153_82fc7faa47 outer, AudioItem audioItem) {
        this.outer = outer;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult streamInfo) {
        // Passes the captured item along with the result to the outer class.
        this.outer.onTrackInfoLoaded(this.val$audioItem, streamInfo);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only error codes -3 and -1 record the message. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastHtml = msg;
        }
    }
}
