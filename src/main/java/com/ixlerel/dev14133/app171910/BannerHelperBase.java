package com.ixlerel.dev14133.app171910;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner of one ad network, shown in a screen's ad layout.
 */
public abstract class BannerHelperBase {

    protected abstract int getHeight();

    public abstract boolean showBanner(Activity activity, ViewGroup topLayout, int scrollFlagsType);

    protected abstract boolean hideBanner(Activity activity, View view);

    protected abstract boolean isLoaded();
}
