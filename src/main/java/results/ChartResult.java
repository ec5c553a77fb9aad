/*
 * Holds a day chart's answer together with its request, its value count and its arrival time.
 * answers tells whether the same chart serves another request by comparing the two entries with
 * isSimilar.
 */
package results;

import java.util.Date;

import queue.RequestEntry;

/**
 * The values of a day chart, with the request they answer and the time they came.
 */
public class ChartResult<T> extends Result<T> {
    private final RequestEntry<T> entry;
    private final int valueCount;
    /**
     * Stamped when the result is built, not when the request was sent.
     */
    private final long time = System.currentTimeMillis();

    public ChartResult(T inverter, String json, RequestEntry<T> entry, int valueCount) {
        super(inverter, json);
        this.entry = entry;
        this.valueCount = valueCount;
    }

    public Date getDate() {
        return entry.getDate();
    }

    /**
     * @return how many values all series hold; 0 for an empty chart.
     */
    public int getValueCount() {
        return valueCount;
    }

    public long getTime() {
        return time;
    }

    public boolean answers(RequestEntry<T> other) {
        return entry.isSimilar(other);
    }
}
