/*
 * Stand-in for LoadAdError of Google Mobile Ads (com.google.android.gms.ads), which no registry
 * reachable here serves; the stand-in SDK fills no ad.
 */
package com.google.android.gms.ads;

/**
 * Keeps only a message; the SDK's error also has a code and a domain.
 */
public class LoadAdError {

    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
