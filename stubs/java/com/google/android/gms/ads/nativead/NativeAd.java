/*
 * Stand-in for NativeAd of Google Mobile Ads (com.google.android.gms.ads.nativead), which no
 * registry reachable here serves; the stand-in SDK fills no ad, so no instance is ever made.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
