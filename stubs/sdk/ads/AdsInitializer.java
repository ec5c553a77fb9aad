package ads;

import android.content.Context;

/**
 * Stand-in for the ad network's start (not served): there is nothing to start.
 */
public class AdsInitializer {
    public static void initialize(Context context, String appId) {
    }
}
