/*
 * Stand-in for NativeAdsManager of Meta Audience Network (com.facebook.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad: every load reports a no-fill error.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private Listener listener;

    /**
     * Ignores all arguments; the SDK requests numAdsRequested ads for placementId.
     */
    public NativeAdsManager(Context context, String placementId, int numAdsRequested) { }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        final Listener target = listener;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onAdError(new AdError(1001, "No fill"));
            }
        });
    }
}
