package com.ixlerel.dev14133.app171910;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Theme colors and screen measures. */
public class ScreenUtils {
    private static final int DARK_TEXT = 0xDE000000;
    private static final int LIGHT_TEXT = 0xFFFFFFFF;

    /** The resource id a theme attribute refers to, 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary (background) color of the given theme laid over the context's theme. */
    public static int resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** Dark text on a light background, white text on a dark one. */
    public static int getTextColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor | 0xFF000000) > 0.5 ? DARK_TEXT : LIGHT_TEXT;
    }

    /** The active color halfway towards the background. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, backgroundColor | 0xFF000000, 0.5f);
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's current width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
