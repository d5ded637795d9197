package com.ixlerel.dev14133.app171910;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A helper class that implements AdMob functionality.
 */
public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    String adUnitId;

    InterstitialAd interstitialAd;

    /**
     * Creates a new AdMob unit with the specified AdMob unit id.
     *
     * @param adUnitId String this is the AdMob unit id.
     */
    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Returns whether loading ads is enabled for this helper.
     *
     * @return True if ad loading is enabled, false otherwise.
     */
    @Override
    protected final boolean isEnabled() {
        // Enabled state comes from the shared AdSettings under the "admob" key, so it can change
        // between load and show calls.
        return AdSettings.getInstance().isNetworkEnabled("admob");
    }

    // Adds the list of test device ids to specified builder.
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> deviceIds) {
        // A null builder is returned unchanged; deviceIds must not be null, since isEmpty is
        // called on it.
        if (builder != null && !deviceIds.isEmpty()) {
            for (int i = 0; i < deviceIds.size(); i++) {
                builder.addTestDevice(deviceIds.get(i));
            }
        }
        return builder;
    }

    @Override
    protected final int getType() {
        return AdNetworkIds.ADMOB;
    }

    /**
     * Returns whether an ad is loaded and ready to be shown.
     *
     * @return True if an ad is loaded and ready to be shown, false otherwise.
     */
    @Override
    protected final boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Releases the resources associated with this helper; there is nothing to release here.
     */
    @Override
    protected final void release() {

    }

    @Override
    protected final boolean loadAd(final Activity activity) {
        if (activity == null) {
            // A null activity skips loading but still reports true, like every other path of this
            // method.
            return true;
        }

        // A new request starts only while no load is in flight, so an ad that is still loading is
        // never replaced.
        if (isEnabled() && (interstitialAd == null || !interstitialAd.isLoading())) {
            AdRequest.Builder builder = new AdRequest.Builder();

            // Always add test device id
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            builder = addTestDevices(builder, Arrays.asList("C36BA00A0052D0C4EDF886FC8141542A", "54D46A2B08061D4486934FC31E896104",
                    "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                    "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                    "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                    "C59B8D0CED3705D8942A7832FB2A3C28"));
            final String providedDeviceIds = "";
            if (!providedDeviceIds.isEmpty()) {
                List<String> deviceIds = new ArrayList<>();
                if (!providedDeviceIds.isEmpty()) {
                    deviceIds = Arrays.asList(providedDeviceIds.split("\\s*,\\s*"));
                }
                builder = addTestDevices(builder, deviceIds);
            }

            // The "npa" extra set to "1" asks AdMob for non-personalized ads when personalized ads
            // are not allowed.
            if (!AdManager.canShowPersonalizedAds()) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            AdRequest adRequest = builder.build();
            // Built on the application context rather than the activity, so the ad does not keep
            // the activity alive.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Checks for the unresolved pool id placeholder; the result is not used.
                    if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId)) {
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId)) {
                    }
                    // Dropping the failed ad makes isLoaded false and lets the next loadAd build a
                    // fresh one.
                    interstitialAd = null;
                    onAdListenerFailedToLoad();
                }

                @Override
                public void onAdOpened() {
                    if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId)) {
                    }
                }

                @Override
                public void onAdClosed() {
                    // A closed interstitial cannot be shown again, so it is cleared before the
                    // close is recorded and listeners are told.
                    interstitialAd = null;
                    InterstitialHelperBase.recordAdClosed();
                    onAdListenerClosed();
                }
            });
            interstitialAd.loadAd(adRequest);
        }

        // Returns true whether or not a request was started.
        return true;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        if (!isEnabled()) {
            // When the network is disabled, a loaded ad is neither shown nor cleared.
            return false;
        }

        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

        // prepareToShow must run before show; nothing is shown unless loading has finished.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            prepareToShow(activity);
            interstitialAd.show();
            return true;
        }

        return false;
    }

    // Used to clear any resources that the ad network uses internally.
    @Override
    protected final void clear() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    public final String getProviderName() {
        return "admob";
    }
}
