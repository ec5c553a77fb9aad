package ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad network's request (not served): it keeps the network extras that the app
 * adds. No ad server is reached.
 */
public class AdRequestData {
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequestData(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public Bundle getNetworkExtras(Class<?> adapter) {
        return networkExtras.get(adapter);
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtras(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }

        public AdRequestData build() {
            return new AdRequestData(new HashMap<>(networkExtras));
        }
    }
}
