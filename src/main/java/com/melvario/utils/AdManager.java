/*
 * Initializes the Mobile Ads SDK with the given context, then calls the callback as soon as
 * initialize returns, without waiting for any completion signal.
 */
package com.melvario.utils;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import app.core.callback.AdCallback;

/**
 * Starts the ad SDK, then tells the callback.
 */
public class AdManager {

    private final Context context;
    private final AdCallback callback;

    public AdManager(Context context, AdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void init() {
        MobileAds.initialize(context);
        callback.onComplete();
    }
}
