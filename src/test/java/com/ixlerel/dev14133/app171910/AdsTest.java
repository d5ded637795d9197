package com.ixlerel.dev14133.app171910;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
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
        AdSettings.getInstance().enabledNetworks.clear();
        AdManager.personalizedAdsAllowed = false;
        InterstitialHelperBase.lastAdClosedTime = 0;
    }

    @Test
    public void bannerLayoutTakesNoRoomWithTheAppsHelpers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        LinearLayout adLayout = new LinearLayout(activity);
        root.addView(adLayout, new FrameLayout.LayoutParams(-1, 150));
        activity.setContentView(root);

        AdManager.loadBanner(activity, adLayout);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        assertEquals(0, adLayout.getChildCount());
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(0, adLayout.getHeight());
    }

    @Test
    public void adMobInterstitialLoadsShowsAndClears() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit-1");

        helper.loadAd(activity);
        assertNull(helper.interstitialAd);

        AdSettings.getInstance().enabledNetworks.add("admob");
        helper.loadAd(activity);
        InterstitialAd ad = helper.interstitialAd;
        AdRequest request = ad.getRequest();
        assertEquals("unit-1", ad.getAdUnitId());
        assertEquals(10, request.testDevices.size());
        assertEquals("B3EEABB8EE11C2BE770B684D95219ECB", request.testDevices.get(0));
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // Still loading: neither replaced nor shown.
        helper.loadAd(activity);
        assertSame(ad, helper.interstitialAd);
        assertFalse(helper.showAd(activity));

        ad.getAdListener().onAdFailedToLoad(3);
        assertFalse(helper.isLoaded());
        AdManager.personalizedAdsAllowed = true;
        helper.loadAd(activity);
        InterstitialAd next = helper.interstitialAd;
        assertNotSame(ad, next);
        assertNull(next.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        next.fill();
        AdSettings.getInstance().enabledNetworks.clear();
        assertFalse(helper.showAd(activity));
        assertTrue(helper.isLoaded());
        AdSettings.getInstance().enabledNetworks.add("admob");
        assertTrue(helper.showAd(activity));
        assertTrue(next.isShown());

        next.getAdListener().onAdClosed();
        assertNull(helper.interstitialAd);
        assertTrue(InterstitialHelperBase.lastAdClosedTime > 0);
    }
}
