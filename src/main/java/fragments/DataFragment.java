/*
 * Base page that talks to RequestService through Messengers. onStart binds; when the service
 * connects, the fragment stores its Messenger and sends a priority request; onStop sends message 2
 * and unbinds. Each request carries the subclass's request name, getDate and a priority flag, with
 * replyTo set so answers reach handler on the main looper. handler turns an answer into text
 * through show and showData, which subclasses override to chart the data, and it also shows an
 * entry's message. While unbound, send drops messages silently.
 */
package fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridatia.fpm.R;
import com.pridatia.fpm.requests.RequestService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import events.IntRange;
import queue.InverterEntry;
import queue.RequestEntry;
import results.Result;

/**
 * A page that asks RequestService for one request of the selected inverter and shows the answer.
 */
public abstract class DataFragment extends Fragment implements RefreshableFragment {
    /**
     * The request name, fixed for each subclass through the constructor.
     */
    private final String request;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Answers that arrive while no view exists, such as after the view was destroyed, are
            // dropped.
            if (getView() == null)
                return;
            // Message 21 carries the answer's JSON string under Result.KEY_RESULT; a string that
            // does not parse shows the exception text instead.
            if (msg.what == 21) {
                try {
                    show(new JSONObject(msg.getData().getString(Result.KEY_RESULT)));
                } catch (JSONException e) {
                    valuesView.setText(e.toString());
                }
            } else if (msg.what == 91) {
                // The data of message 91 is read back as an InverterEntry, and its message is
                // shown in place of the values.
                valuesView.setText(InverterEntry.fromBundle(msg.getData()).getMessage(requireContext(), null));
            }
        }
    };
    /**
     * Set as replyTo on every outgoing message so that the service's answers reach this fragment's
     * handler.
     */
    private final Messenger replyTo = new Messenger(handler);
    private Messenger service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            // The first request goes out as soon as the binding exists, because send drops
            // anything sent earlier.
            request(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };
    protected TextView valuesView;
    protected ChartView chartView;

    protected DataFragment(String request) {
        this.request = request;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        valuesView = view.findViewById(R.id.tv_page_values);
        chartView = view.findViewById(R.id.chart);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        requireContext().bindService(new Intent(requireContext(), RequestService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Sent while service is still set; once it is cleared below, send would drop the message.
        send(Message.obtain(null, 2));
        requireContext().unbindService(connection);
        // Cleared here as well, because onServiceDisconnected is not called for an unbind made by
        // this client.
        service = null;
        super.onStop();
    }

    /**
     * @param priority true when the user asked, so it goes out even with auto update off.
     */
    protected void request(boolean priority) {
        Message message = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putString(RequestEntry.KEY_REQUEST, request);
        // getDate is 0 here; DayChartFragment passes the current time.
        data.putLong(RequestEntry.KEY_DATE, getDate());
        data.putBoolean(RequestEntry.KEY_PRIORITY, priority);
        message.setData(data);
        send(message);
    }

    private void send(Message message) {
        // Without a bound service the message is dropped, and nothing queues it for later.
        if (service == null)
            return;
        message.replyTo = replyTo;
        try {
            service.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the day of the data in milliseconds, 0 for data without a day.
     */
    protected long getDate() {
        return 0;
    }

    /**
     * @return the series chosen in the settings under the given key.
     */
    protected Set<String> getChosenSeries(int prefKey) {
        // A key that was never set gives an empty set, so the subclass then shows no series.
        return PreferenceManager.getDefaultSharedPreferences(requireContext()).getStringSet(getString(prefKey), Collections.<String>emptySet());
    }

    @Override
    public void setRange(IntRange range) {
        // The range itself is not used; a refresh only repeats the request with priority.
        request(true);
    }

    /**
     * Shows the answer's errors, then its data.
     */
    protected void show(JSONObject answer) {
        StringBuilder text = new StringBuilder();
        JSONArray errors = answer.optJSONArray("errors");
        // The null check sits in the loop condition, so an answer without "errors" adds no lines.
        for (int i = 0; errors != null && i < errors.length(); i++)
            text.append(errors.optJSONObject(i).optString("message")).append('\n');
        JSONObject data = answer.optJSONObject("data");
        // Without "data" only the error lines show; otherwise showData appends to the same
        // builder, so the errors come first.
        valuesView.setText(data == null ? text : showData(data, text));
    }

    /**
     * @return the text to show: each value of the data, one a line.
     */
    protected CharSequence showData(JSONObject data, StringBuilder text) {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys follow the JSON object's iteration order, and nested arrays or objects print as
            // their JSON text.
            text.append(key).append(": ").append(data.opt(key)).append('\n');
        }
        return text;
    }
}
