/*
 * Stand-in for AdLoader of Google Mobile Ads (com.google.android.gms.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad, so no native ad ever reaches the
 * listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private AdLoader() { }

    /**
     * Asks for native ads. None is served, so the OnNativeAdLoadedListener is never called.
     */
    public void loadAds(AdRequest request, int maxNumberOfAds) {
        // No fill: there is nothing to hand to the listener.
    }

    public static class Builder {

        public Builder(Context context, String adUnitId) { }

        /**
         * Drops the listener, which the SDK's loader would call.
         */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
