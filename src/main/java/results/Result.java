/*
 * Pairs the inverter that answered with the raw JSON text of its answer.
 */
package results;

import android.os.Bundle;

/**
 * An inverter's answer to a request: the JSON object it sent.
 */
public class Result<T> {
    public static final String KEY_RESULT = "result";

    private final T inverter;
    private final String json;

    public Result(T inverter, String json) {
        this.inverter = inverter;
        this.json = json;
    }

    public T getInverter() {
        return inverter;
    }

    public static void writeToBundle(Result<?> result, Bundle bundle) {
        // Only the JSON goes into the bundle, under KEY_RESULT; the inverter is not written.
        bundle.putString(KEY_RESULT, result.json);
    }
}
