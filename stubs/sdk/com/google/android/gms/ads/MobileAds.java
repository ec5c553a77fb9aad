package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad network's start (not served): there is nothing to start.
 */
public class MobileAds {
    /**
     * Does nothing here, whereas the real call starts the ads SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
