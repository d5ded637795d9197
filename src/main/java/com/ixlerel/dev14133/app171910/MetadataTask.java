package com.ixlerel.dev14133.app171910;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup. Its result comes back through {@link #onPostExecute}, null or
 * {@link LoadResult#empty()} when nothing was found; a cancelled lookup calls nothing back.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, LoadResult> {

    /**
     * Bitrate and title of a file track from a retriever whose data source is set. A file that
     * could be read counts as online; it has no listeners.
     */
    static LoadResult readMetadata(MediaMetadataRetriever retriever) {
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (bitrate == null && title == null) {
            return LoadResult.empty();
        }
        return new LoadResult(0, 1, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, title);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
