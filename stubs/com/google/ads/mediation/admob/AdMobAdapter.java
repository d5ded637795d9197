// Stand-in for com.google.ads.mediation.admob.AdMobAdapter of Google Mobile Ads (play-services-ads):
// only its class, the key under which AdMob network extras go into an ad request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
