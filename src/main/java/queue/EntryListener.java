/*
 * Carries InverterEntry events across the app through LocalBroadcastManager. dispatch flattens an
 * entry into the extras of a broadcast whose action comes from StringDecoder.decode with a fixed
 * key. A subclass registered for that action rebuilds the entry in onReceive and gets it through
 * onEntry.
 */
package queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import strings.StringDecoder;

/**
 * Receives the inverter entries that dispatch broadcasts in the app.
 */
public abstract class EntryListener<T> extends BroadcastReceiver {
    public static <T> void dispatch(Context context, InverterEntry<T> entry) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(StringDecoder.decode(-7047868804911717090L)).putExtras(entry.toBundle()));
    }

    public abstract void onEntry(InverterEntry<T> inverterEntry);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The rebuilt entry never has a RequestEntry, because fromBundle passes null for it.
        onEntry(InverterEntry.<T>fromBundle(intent.getExtras()));
    }
}
