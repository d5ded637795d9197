/*
 * Interstitial helper for network type NONE that is always disabled and never loaded. Every load
 * or show call returns false without using the activity, and clear does nothing.
 */
package com.ixlerel.dev14133.app171910;

import android.app.Activity;

public final class NullInterstitialHelperTwo extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getType() {
        return AdNetworkIds.NONE;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final void clear() {

    }

}
