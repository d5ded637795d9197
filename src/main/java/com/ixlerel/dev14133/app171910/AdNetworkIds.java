package com.ixlerel.dev14133.app171910;

/**
 * Ids of the ad networks a helper serves.
 */
public final class AdNetworkIds {

    public static final int NONE = 0;

    public static final int ADMOB = 1;

    private AdNetworkIds() {
    }
}
