package com.google.ads.mediation.admob;

/**
 * Stand-in for the ad network's adapter class (not served): it only names whose extras are added.
 */
public class AdMobAdapter {
}
