/*
 * Builds a standard-size banner for the ad unit id in the string resources and requests one ad.
 * Only a successful load publishes the view to the static AppHelper.loadedBanner; a failed load
 * just logs.
 */
package com.melvario.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.melvario.music.R;

/**
 * Asks AdMob for a banner; one that arrives is what AppHelper.showBannerAd shows.
 */
public class AdMobBannerLoader {

    private final Context context;

    public AdMobBannerLoader(Context context) {
        this.context = context;
    }

    public void load() {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getString(R.string.admob_banner_id));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Each successful load replaces any banner published before.
                AppHelper.loadedBanner = adView;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // There is no retry, so loadedBanner keeps its earlier value, or null if nothing
                // ever loaded.
                Log.d("AdMobBannerLoader", "No banner: " + error.getMessage());
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
