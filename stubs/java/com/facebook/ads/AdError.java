/*
 * Stand-in for AdError of Meta Audience Network (com.facebook.ads), which no registry reachable
 * here serves; the stand-in SDK fills no ad and answers every load with this error.
 */
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    /**
     * errorCode is dropped here; the SDK's AdError keeps it.
     */
    public AdError(int errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
