/*
 * Stand-in for MobileAds of Google Mobile Ads (com.google.android.gms.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
        // Nothing to start: the stand-in keeps no ad state.
    }
}
