/*
 * Stand-in for AdView of Meta Audience Network (com.facebook.ads), which no registry reachable
 * here serves; the stand-in SDK fills no ad: every load reports a no-fill error.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private AdListener adListener;

    /**
     * Ignores placementId and adSize, which the SDK sends.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final AdListener listener = adListener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(AdView.this, new AdError(1001, "No fill"));
            }
        });
    }
}
