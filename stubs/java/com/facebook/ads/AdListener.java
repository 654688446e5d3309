/*
 * Stand-in for AdListener of Meta Audience Network (com.facebook.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad, so only onError is ever called.
 */
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);
}
