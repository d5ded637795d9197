package com.ixlerel.dev14133.app171910;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener, on the main thread, whether
 * all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteFileListener listener;

    public DeleteFileTask(DeleteFileListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            final File file = new File(path);
            if (file.exists() && !file.delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onDeleteFinished(success);
    }
}
