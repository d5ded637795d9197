// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads):
// the callbacks of an ad, empty until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
