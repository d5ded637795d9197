// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (play-services-ads):
// with no ad server, nothing reads what the builder is given (test devices, network extras).
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
