/*
 * Stand-in for AdSize of Meta Audience Network (com.facebook.ads), which no registry reachable
 * here serves; the stand-in SDK fills no ad.
 */
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() { }
}
