package com.ixlerel.dev14133.app171910;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's name, identified by the label resource of the application. */
public class AppInfo {
    /** The application label's resource id, 0 when the label is plain text. */
    public static int getAppInfoCode(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appInfoCode) {
        if (appInfoCode > 0) {
            return context.getString(appInfoCode);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
