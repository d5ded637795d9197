/*
 * Reads a track's metadata from the first asset file descriptor it is given, using
 * MediaMetadataRetriever, and hands the result to the listener in onPostExecute. A runtime failure
 * while reading yields null. Whatever the outcome, the retriever is released and the descriptor
 * closed.
 */
package com.ixlerel.dev14133.app171910;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from its opened file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final AudioItem.MetadataResultListener listener;

    public AssetMetadataTask(AudioItem.MetadataResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select this track's bytes inside the packed asset file,
            // so the retriever does not read the whole file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onMetadataResult(result);
    }
}
