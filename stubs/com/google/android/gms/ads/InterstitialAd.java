// Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (play-services-ads):
// no network. loadAd records the request and stays loading; the ad fills only when the host
// calls fill(). show() tells the listener that the ad opened; the close comes from the listener.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener adListener;

    private AdRequest request;

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        loaded = false;
    }

    public boolean isLoading() {
        return request != null && !loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            adListener.onAdOpened();
        }
    }

    /** Answers the pending request with an ad (host side). */
    public void fill() {
        loaded = true;
        adListener.onAdLoaded();
    }
}
