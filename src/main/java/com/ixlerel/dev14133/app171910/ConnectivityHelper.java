package com.ixlerel.dev14133.app171910;

import android.os.Environment;

/**
 * Whether the download cache can be used: its directory lies on external storage, which must be
 * mounted for writing.
 */
public class ConnectivityHelper {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads go to the cache directory on external storage: allowed while it has room. */
    public static boolean isDownloadAllowed() {
        return isAvailable() && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
    }
}
