/*
 * RequestExecutor calls exactly one of these methods, once per request, on the thread that sent
 * it.
 */
package network;

import queue.InverterEntry;
import queue.RequestEntry;
import results.Result;

/**
 * Gets the outcome of one request: a result, or an entry when the inverter gave an error status or
 * did not answer.
 */
public interface RequestCallback<T> {
    void onEntry(InverterEntry<T> inverterEntry);

    void onResult(Result<T> result, RequestEntry<T> entry);
}
