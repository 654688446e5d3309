/*
 * Stand-in for AdRequest of Google Mobile Ads (com.google.android.gms.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() { }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
