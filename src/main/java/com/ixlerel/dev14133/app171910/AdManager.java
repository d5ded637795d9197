package com.ixlerel.dev14133.app171910;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Places the app's banners in the screens' ad layouts and keeps its interstitial helpers.
 */
public final class AdManager {

    // The app's banner helpers, tried in turn for a screen's ad layout.
    private static final BannerHelperBase[] BANNER_HELPERS = {
            new NullBannerHelperOne(), new NullBannerHelperTwo(),
            new NullBannerHelperThree(), new NullBannerHelperFour()};

    private static final InterstitialHelperBase[] INTERSTITIAL_HELPERS = {
            new NullInterstitialHelperOne(), new NullInterstitialHelperTwo(),
            new NullInterstitialHelperThree()};

    /**
     * Whether the user allowed personalised ads; not until they do.
     */
    static volatile boolean personalizedAdsAllowed;

    private AdManager() {
    }

    /**
     * Shows the first banner a helper places in the layout; with none, the layout takes no room.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        for (BannerHelperBase helper : BANNER_HELPERS) {
            if (helper.showBanner(activity, adLayout, 0)) {
                adLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Drops the interstitials the helpers hold, so the next load starts afresh.
     */
    public static void refresh() {
        for (InterstitialHelperBase helper : INTERSTITIAL_HELPERS) {
            helper.clear();
        }
    }

    public static boolean canShowPersonalizedAds() {
        return personalizedAdsAllowed;
    }
}
