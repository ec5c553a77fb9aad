/*
 * Keeps the requests that wait to be sent. Every method is synchronized on the queue, so threads
 * can share it. next picks what goes out, getSimilar pulls out the entries that the same answer
 * will serve, and removeMessenger drops entries whose last listener has left.
 */
package queue;

import android.os.Messenger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The waiting requests, in arrival order; priority requests go first.
 */
public class RequestQueue<T> {
    private final ArrayList<RequestEntry<T>> entries = new ArrayList<>();

    public synchronized void add(RequestEntry<T> entry) {
        entries.add(entry);
    }

    public synchronized boolean hasPending() {
        return !entries.isEmpty();
    }

    public synchronized boolean hasPriorityRequests() {
        for (RequestEntry<T> entry : entries)
            if (entry.isPriority())
                return true;
        return false;
    }

    /**
     * Takes the next due entry out of the queue: the first priority entry, else the first entry.
     *
     * @return null when no entry is due.
     */
    public synchronized RequestEntry<T> next() {
        RequestEntry<T> next = null;
        for (RequestEntry<T> entry : entries) {
            // Entries whose earliest time still lies ahead are skipped. The strict test keeps the
            // earliest arrival among equals: a later priority entry replaces a plain one, but
            // never an earlier priority one.
            if (entry.getEarliestTime() <= System.currentTimeMillis() && (next == null || entry.isPriority() && !next.isPriority()))
                next = entry;
        }
        // When no entry is due, next stays null and remove(null) changes nothing.
        entries.remove(next);
        return next;
    }

    /**
     * Takes the entries that the answer to the given entry serves out of the queue.
     */
    public synchronized List<RequestEntry<T>> getSimilar(RequestEntry<T> entry) {
        List<RequestEntry<T>> similar = new ArrayList<>();
        for (Iterator<RequestEntry<T>> it = entries.iterator(); it.hasNext(); ) {
            RequestEntry<T> queued = it.next();
            if (queued.isSimilar(entry)) {
                similar.add(queued);
                it.remove();
            }
        }
        return similar;
    }

    /**
     * Nobody waits on the messenger any more: entries left with no messenger are dropped.
     */
    public synchronized void removeMessenger(Messenger messenger) {
        for (Iterator<RequestEntry<T>> it = entries.iterator(); it.hasNext(); ) {
            ArrayList<Messenger> messengers = it.next().getMessengers();
            // An entry that never had a messenger is kept, since remove returns false for it.
            if (messengers.remove(messenger) && messengers.isEmpty())
                it.remove();
        }
    }
}
