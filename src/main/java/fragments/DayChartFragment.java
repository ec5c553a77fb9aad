/*
 * Asks for "daychart" dated now and turns the answer into hourly bars, keeping only the array
 * values whose keys the bar chart setting lists. show is called with total true, so each legend
 * line sums the day's hours, and the legend follows any error lines.
 */
package fragments;

import android.text.SpannableStringBuilder;

import com.pridatia.fpm.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Today's values of the series chosen in the settings, one bar an hour.
 */
public class DayChartFragment extends DataFragment {
    public DayChartFragment() {
        super("daychart");
    }

    @Override
    protected long getDate() {
        return System.currentTimeMillis();
    }

    @Override
    protected CharSequence showData(JSONObject data, StringBuilder text) {
        Set<String> chosen = getChosenSeries(R.string.pref_key_bar_chart_entries);
        LinkedHashMap<String, float[]> series = new LinkedHashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray values = data.optJSONArray(key);
            // Keys not chosen in the settings, and values that are not arrays, are skipped.
            if (values == null || !chosen.contains(key))
                continue;
            float[] hours = new float[values.length()];
            for (int i = 0; i < hours.length; i++)
                hours[i] = (float) values.optDouble(i);
            series.put(key, hours);
        }
        return new SpannableStringBuilder(text).append(chartView.show(series, true));
    }
}
