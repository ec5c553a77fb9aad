/*
 * Holds chart results newest first and returns the newest one that is still fresh and answers an
 * entry. Expired results are removed on each get, not on put, and all access to the list is
 * synchronized on the cache.
 */
package network;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import queue.RequestEntry;
import results.ChartResult;

/**
 * Keeps chart results for a fixed time.
 */
public class TimedCache<R extends ChartResult<T>, T> {
    private final long duration;
    private final ArrayList<R> results = new ArrayList<>();

    public TimedCache(long duration, TimeUnit unit) {
        this.duration = unit.toMillis(duration);
    }

    /**
     * @return the newest result that answers the entry and is not older than the duration, or null.
     */
    public synchronized R get(RequestEntry<T> entry) {
        long now = System.currentTimeMillis();
        // With a duration of 60000 ms, a result timed at t is dropped once now reaches t + 60000.
        results.removeIf(result -> now - result.getTime() >= duration);
        for (R result : results)
            if (result.answers(entry))
                return result;
        return null;
    }

    public synchronized void put(R result) {
        // Adding at the front keeps the list newest first, so get returns the latest match.
        results.add(0, result);
    }

    public synchronized void clear() {
        results.clear();
    }

    /**
     * @return the duration in milliseconds.
     */
    public long getDuration() {
        return duration;
    }
}
