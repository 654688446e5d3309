/*
 * Requests one 50-dp-high Audience Network banner for each load call; when it loads, the view goes
 * into AppHelper's static loadedBanner field, and a failure is only logged at debug level.
 */
package com.melvario.utils;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.melvario.music.R;

/**
 * Asks Audience Network for a banner; one that arrives is what AppHelper.showBannerAd shows.
 */
public class BackupAdLoader {

    private final Context context;

    public BackupAdLoader(Context context) {
        this.context = context;
    }

    public void load() {
        final AdView adView = new AdView(context, context.getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // The field is set only here, so it keeps any earlier banner until a new one
                // loads.
                AppHelper.loadedBanner = adView;
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.d("BackupAdLoader", "No banner: " + error.getErrorMessage());
            }
        });
        adView.loadAd();
    }
}
