package com.ixlerel.dev14133.app171910;

import android.app.Activity;
import android.os.SystemClock;

/**
 * An interstitial of one ad network: loaded ahead, shown full screen, cleared once closed.
 */
public abstract class InterstitialHelperBase {

    /**
     * When the last interstitial was closed (SystemClock.elapsedRealtime), 0 while none has been.
     */
    static volatile long lastAdClosedTime;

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

    protected static void recordAdClosed() {
        lastAdClosedTime = SystemClock.elapsedRealtime();
    }

    protected void onAdListenerFailedToLoad() {
    }

    protected void onAdListenerClosed() {
    }
}
