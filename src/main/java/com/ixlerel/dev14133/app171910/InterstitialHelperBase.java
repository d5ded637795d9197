package com.ixlerel.dev14133.app171910;

import android.app.Activity;

/**
 * An interstitial of one ad network: loaded ahead, shown full screen, cleared once closed.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isEnabled();

    protected abstract int getType();

    protected abstract boolean isLoaded();

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean showAd(Activity activity);

    protected abstract void clear();

    protected void release() {
    }

    public String getProviderName() {
        return "none";
    }

    protected void prepareToShow(Activity activity) {
    }

    /** Nothing in this program reads when an interstitial was closed. */
    protected static void recordAdClosed() {
    }

    protected void onAdListenerFailedToLoad() {
    }

    protected void onAdListenerClosed() {
    }
}
