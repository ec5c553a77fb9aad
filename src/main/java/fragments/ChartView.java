/*
 * Draws grouped bars from the series that show stored last, and returns a coloured legend for
 * them. show replaces the series, makes the view visible and invalidates it, so onDraw runs later
 * on the UI thread with the new list. Bars and legend lines take their colour from the same index
 * in the map's iteration order, so each bar matches its legend line.
 */
package fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A plain bar chart: for each index, one bar a series, each series in its own colour.
 */
public class ChartView extends View {
    private static final int[] COLOURS = {0xFF3F51B5, 0xFFFF9800, 0xFF4CAF50, 0xFFE91E63, 0xFF9C27B0, 0xFF00BCD4, 0xFF795548};
    private final Paint paint = new Paint();
    /**
     * Replaced as a whole by show; onDraw only reads it.
     */
    private List<float[]> series = new ArrayList<>();

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the series and gives their legend, one line a series in its colour, with the sum of
     * its values when total is true, else its last value.
     */
    public CharSequence show(Map<String, float[]> namedSeries, boolean total) {
        series = new ArrayList<>(namedSeries.values());
        setVisibility(VISIBLE);
        invalidate();
        SpannableStringBuilder legend = new SpannableStringBuilder();
        int index = 0;
        for (Map.Entry<String, float[]> entry : namedSeries.entrySet()) {
            float shown = 0;
            for (float value : entry.getValue())
                shown = total ? shown + value : value;
            int start = legend.length();
            legend.append(entry.getKey()).append(": ").append(String.format(Locale.US, "%.1f", shown)).append('\n');
            // Colours repeat after seven series, so the eighth series reuses the first colour.
            legend.setSpan(new ForegroundColorSpan(COLOURS[index++ % COLOURS.length]), start, legend.length(), 0);
        }
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float max = 0;
        int length = 0;
        for (float[] values : series) {
            length = Math.max(length, values.length);
            for (float value : values)
                max = Math.max(max, value);
        }
        // Nothing is drawn when every value is zero or negative, and that covers no series or only
        // empty arrays too, so the division below never has a zero denominator.
        if (max <= 0)
            return;
        // The bars of all series interleave by index: with two series of three values, each bar is
        // getWidth()/6 wide.
        float width = getWidth() / (float) (length * series.size());
        for (int s = 0; s < series.size(); s++) {
            paint.setColor(COLOURS[s % COLOURS.length]);
            float[] values = series.get(s);
            for (int i = 0; i < values.length; i++) {
                // For index 1 of series 0 out of two, left is (1*2+0) = 2 bar widths; a negative
                // value is clamped to a bar of zero height.
                float left = (i * series.size() + s) * width;
                canvas.drawRect(left, getHeight() * (1 - Math.max(0, values[i]) / max), left + width, getHeight(), paint);
            }
        }
    }
}
