/*
 * Stand-in for AdListener of Google Mobile Ads (com.google.android.gms.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError error) { }
}
