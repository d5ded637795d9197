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
}
