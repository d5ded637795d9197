/*
 * Runs a MediaMetadataRetriever on the first uri off the main thread, then hands the result to the
 * listener on the main thread.
 */
package com.ixlerel.dev14133.app171910;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file or remote track from its uri (a path or an http(s) location).
 */
public class UrlMetadataTask extends MetadataTask<String> {

    private final AudioItem.MetadataResultListener listener;

    public UrlMetadataTask(AudioItem.MetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This setDataSource overload takes a header map, which allows http(s) locations as
            // well as paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failure gives null rather than an empty result, so the listener must accept null.
            return null;
        } finally {
            // Release runs whether reading succeeded or threw.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onMetadataResult(result);
    }
}
