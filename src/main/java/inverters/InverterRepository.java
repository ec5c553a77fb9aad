/*
 * Keeps inverters in the private "inverters" preferences, mapping each id's decimal string to a
 * JSON object of its fields, with a counter stored under next_id. create goes through
 * InverterBuilder, which takes an id from nextId and calls save; load rebuilds an Inverter from
 * the stored JSON.
 */
package inverters;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the inverters, each as a JSON object under its id, in their own preferences file.
 */
public class InverterRepository {
    private static final String NEXT_ID = "next_id";

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("inverters", Context.MODE_PRIVATE);
    }

    public static Inverter create(Context context, String host, String name) {
        return InverterBuilder.create(context, host, name).build();
    }

    /**
     * @throws IllegalArgumentException when no inverter is stored under the id.
     */
    public static Inverter load(long id, Context context) throws JSONException {
        String stored = store(context).getString(Long.toString(id), null);
        if (stored == null)
            throw new IllegalArgumentException("No inverter with id " + id);
        JSONObject o = new JSONObject(stored);
        // A stored object that lacks any of the five keys makes load throw JSONException.
        return new Inverter(id, o.getString("host"), o.getString("name"), o.getBoolean("https"),
                o.getBoolean("flagged"), o.getBoolean("showRepeatedErrors"));
    }

    /**
     * Synchronized so that two callers in this process never get the same id; the first id is 1,
     * since an absent counter reads as 0. apply updates the in-memory preferences at once, so the
     * next call sees the new counter.
     */
    static synchronized long nextId(Context context) {
        long id = store(context).getLong(NEXT_ID, 0) + 1;
        store(context).edit().putLong(NEXT_ID, id).apply();
        return id;
    }

    static Inverter save(Context context, Inverter inverter) {
        try {
            String json = new JSONObject().put("host", inverter.host).put("name", inverter.name)
                    .put("https", inverter.https).put("flagged", inverter.flagged)
                    .put("showRepeatedErrors", inverter.showRepeatedErrors).toString();
            // Saving under an existing id replaces the stored object.
            store(context).edit().putString(Long.toString(inverter.id), json).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return inverter;
    }
}
