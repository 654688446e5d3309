/*
 * Stand-in for AdSize of Google Mobile Ads (com.google.android.gms.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad.
 */
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() { }
}
