/*
 * Stand-in for Ad of Meta Audience Network (com.facebook.ads), which no registry reachable here
 * serves; the stand-in SDK fills no ad.
 */
package com.facebook.ads;

public interface Ad { }
