// Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (play-services-ads):
// no network. loadAd records the request and stays loading; the ad fills only when the host
// calls fill(), and show() records that it was shown. The close comes from the listener.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;

    private AdListener adListener;

    private AdRequest request;

    private boolean loaded;

    private boolean shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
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
            shown = true;
            adListener.onAdOpened();
        }
    }

    /** The request last handed to loadAd (host side). */
    public AdRequest getRequest() {
        return request;
    }

    /** Answers the pending request with an ad (host side). */
    public void fill() {
        loaded = true;
        adListener.onAdLoaded();
    }

    /** Whether show() showed the ad (host side). */
    public boolean isShown() {
        return shown;
    }
}
