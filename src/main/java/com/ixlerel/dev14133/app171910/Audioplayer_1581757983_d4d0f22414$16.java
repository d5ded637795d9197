package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581757983_d4d0f22414$16 implements ResultLoader.ResultListener {
    final Audioplayer_1581757983_d4d0f22414 outer;
    final AudioItem val$audioItem;

    Audioplayer_1581757983_d4d0f22414$16(Audioplayer_1581757983_d4d0f22414 outer, AudioItem audioItem) {
        this.outer = outer;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult streamInfo) {
        // Passes the captured item along with the result to the outer class.
        Audioplayer_1581757983_d4d0f22414.access$2900(this.outer, this.val$audioItem, streamInfo);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only error codes -3 and -1 record the message. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.errorMessage = msg;
        }
    }
}
