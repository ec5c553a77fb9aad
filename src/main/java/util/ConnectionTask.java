/*
 * Sends one info request to a given inverter and turns any failure into a broadcast.
 * RequestExecutor reports back through this callback: onEntry passes error entries on to
 * EntryListener.dispatch, and a successful result is dropped.
 */
package util;

import android.content.Context;

import inverters.Inverter;
import network.DataStore;
import network.RequestCallback;
import network.RequestExecutor;
import queue.EntryListener;
import queue.InverterEntry;
import queue.RequestEntry;
import results.Result;

/**
 * Checks that an inverter answers. A failure or an error status reaches the user as an entry.
 */
public class ConnectionTask implements RequestCallback<Inverter> {
    private final Inverter inverter;
    private final Context context;

    public ConnectionTask(Inverter inverter, Context context) {
        this.inverter = inverter;
        this.context = context;
    }

    /**
     * Runs on the calling thread, which must not be the UI thread.
     */
    public void execute() {
        // Date 0 makes the entry not cacheable, so its path is just info.
        RequestEntry<Inverter> entry = new RequestEntry<>("info", 0, true);
        entry.setInverter(inverter);
        // The inverter must be set before this call, because the request path and any
        // InverterEntry take it from the entry.
        RequestExecutor.execute(entry, this, new DataStore(), false);
    }

    @Override
    public void onEntry(InverterEntry<Inverter> inverterEntry) {
        EntryListener.dispatch(context, inverterEntry);
    }

    @Override
    public void onResult(Result<Inverter> result, RequestEntry<Inverter> entry) {
        // The inverter answers: nothing to report.
    }
}
