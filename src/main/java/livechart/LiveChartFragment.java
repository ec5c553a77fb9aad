/*
 * Keeps a rolling history of up to 20 readings for each chosen series and redraws it after every
 * answer. Each answer with data schedules the next non-priority request five seconds later on the
 * handler, so polling starts with the priority request on connect and goes on while such answers
 * keep coming. onStop removes the pending update before the base class unbinds.
 */
package livechart;

import android.text.SpannableStringBuilder;

import com.pridatia.fpm.R;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import fragments.DataFragment;

/**
 * The latest values of the series chosen in the settings, asked for again every few seconds while
 * the page is shown.
 */
public class LiveChartFragment extends DataFragment {
    private static final int POINTS = 20;
    private static final long UPDATE_MILLIS = 5000;
    private final LinkedHashMap<String, float[]> history = new LinkedHashMap<>();
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            request(false);
        }
    };

    public LiveChartFragment() {
        super("livechart");
    }

    @Override
    protected CharSequence showData(JSONObject data, StringBuilder text) {
        Set<String> chosen = getChosenSeries(R.string.pref_key_live_chart_entries);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!chosen.contains(key))
                continue;
            float[] old = history.containsKey(key) ? history.get(key) : new float[0];
            // Grows the array by one slot and drops the oldest once it is full: a 20-value history
            // copies indexes 1 to 20, and the new padded slot is filled by the next line.
            float[] values = Arrays.copyOfRange(old, Math.max(0, old.length + 1 - POINTS), old.length + 1);
            values[values.length - 1] = (float) data.optDouble(key);
            history.put(key, values);
        }
        // Removing first keeps at most one update pending, however often answers arrive.
        handler.removeCallbacks(update);
        handler.postDelayed(update, UPDATE_MILLIS);
        return new SpannableStringBuilder(text).append(chartView.show(history, false));
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(update);
        super.onStop();
    }
}
