/*
 * Checks under Robolectric that the AdMob interstitial helper creates an ad only while "admob" is
 * enabled. It also checks that a load already in flight is kept rather than replaced, and that
 * showing needs both a filled ad and the network enabled at that moment.
 */
package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void resetSettings() {
        // AdSettings is a singleton shared across tests, so enabled networks are cleared after
        // each one.
        AdSettings.getInstance().enabledNetworks.clear();
    }

    @Test
    public void adMobInterstitialLoadsAndShowsOnlyWhileEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit-1");

        helper.loadAd(activity);
        // With no network enabled, loadAd creates nothing.
        assertNull(helper.interstitialAd);

        AdSettings.getInstance().enabledNetworks.add("admob");
        helper.loadAd(activity);
        InterstitialAd ad = helper.interstitialAd;

        // Still loading: neither replaced nor shown.
        helper.loadAd(activity);
        assertSame(ad, helper.interstitialAd);
        assertFalse(helper.isLoaded());
        assertFalse(helper.showAd(activity));

        ad.fill();
        AdSettings.getInstance().enabledNetworks.clear();
        // Loaded but disabled: showAd refuses while isLoaded still reports true, so enabling is
        // checked at show time as well as at load time.
        assertFalse(helper.showAd(activity));
        assertTrue(helper.isLoaded());
        AdSettings.getInstance().enabledNetworks.add("admob");
        assertTrue(helper.showAd(activity));
    }
}
