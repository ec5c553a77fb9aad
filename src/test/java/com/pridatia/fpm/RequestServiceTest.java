/*
 * Binds RequestService directly and talks to it with Messages, as a client would. Each test starts
 * an InverterStandIn in a chosen mode and sends what 1 requests with replyTo set to a main-looper
 * handler that keeps copies of the replies. Counting the requests that reached the inverter tells
 * fresh answers from cached ones.
 */
package com.pridatia.fpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.pridatia.fpm.requests.RequestService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import device.InverterStandIn;
import inverters.Inverter;
import inverters.InverterRepository;
import queue.RequestEntry;
import results.Result;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) keeps a copy, because the original message is recycled once
            // handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });
    private InverterStandIn standIn;

    @After
    public void stopStandIn() {
        TestSupport.settle();
        standIn.stop();
    }

    private Messenger start(String mode) throws Exception {
        standIn = new InverterStandIn(0, mode);
        TestSupport.select(standIn);
        // onBind(null) returns the service's binder, wrapped in a Messenger so the test can send
        // to it.
        return new Messenger(TestSupport.bindService().onBind(null));
    }

    private void send(Messenger service, String request, long date, boolean priority) throws Exception {
        // The request, date and priority go under the RequestEntry keys that fromMessage reads.
        Message message = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putString(RequestEntry.KEY_REQUEST, request);
        data.putLong(RequestEntry.KEY_DATE, date);
        data.putBoolean(RequestEntry.KEY_PRIORITY, priority);
        message.setData(data);
        message.replyTo = replyTo;
        service.send(message);
    }

    @Test
    public void chartIsAnsweredThenServedFromCache() throws Exception {
        Messenger service = start("ok");
        // Yesterday's chart comes back with what 21 and 24 production values, the one at index 12
        // being 5000.
        send(service, "daychart", System.currentTimeMillis() - DAY, true);
        TestSupport.await(() -> replies.size() == 1);
        assertEquals(21, replies.get(0).what);
        JSONObject answer = new JSONObject(replies.get(0).getData().getString(Result.KEY_RESULT));
        assertEquals(24, answer.getJSONObject("data").getJSONArray("production").length());
        assertEquals(5000.0, answer.getJSONObject("data").getJSONArray("production").getDouble(12), 0.01);

        send(service, "daychart", System.currentTimeMillis() - DAY, true);
        TestSupport.await(() -> replies.size() == 2);
        assertEquals(21, replies.get(1).what);
        // The second reply came from the cache, so the inverter saw only one daychart request.
        assertEquals(1, TestSupport.count(standIn, "daychart"));
    }

    @Test
    public void emptyChartsAreCachedOnlyWhenAllowed() throws Exception {
        Messenger service = start("ok");
        for (int i = 1; i <= 2; i++) {
            // A day two days ahead gives a chart that is not cached by default, so both requests
            // reach the inverter.
            send(service, "daychart", System.currentTimeMillis() + 2 * DAY, true);
            int sent = i;
            TestSupport.await(() -> replies.size() == sent && TestSupport.count(standIn, "daychart") == sent);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_cache_empty_values), true).apply();
        for (int i = 3; i <= 4; i++) {
            send(service, "daychart", System.currentTimeMillis() + 2 * DAY, true);
            int answered = i;
            TestSupport.await(() -> replies.size() == answered);
        }
        // Once empty values may be cached, the third request is fetched and kept and the fourth is
        // served from the cache, which makes 3 in all.
        assertEquals(3, TestSupport.count(standIn, "daychart"));
    }

    @Test
    public void answerWithErrorsFlagsInverter() throws Exception {
        Messenger service = start("errors");
        Inverter inverter = RequestService.getSelectedInverter(app);
        send(service, "overview", 0, true);
        TestSupport.await(() -> replies.size() == 1);
        assertTrue(replies.get(0).getData().getString(Result.KEY_RESULT).contains("Meter not answering"));
        // An answer holding errors is still forwarded, and the stored inverter ends up flagged.
        assertTrue(InverterRepository.load(inverter.getId(), app).isFlagged());
    }

    @Test
    public void withoutAutoUpdateOnlyPriorityRequestsGoOut() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_autoUpdate), false).apply();
        Messenger service = start("ok");
        // With auto update off, a non-priority livechart request stays queued: after about a
        // second it has not reached the inverter and no reply has come.
        send(service, "livechart", 0, false);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(0, TestSupport.count(standIn, "livechart"));
        assertFalse(replies.size() > 0);

        send(service, "overview", 0, true);
        TestSupport.await(() -> TestSupport.count(standIn, "overview") == 1);
        // A priority overview request still goes out, and the waiting livechart request does not
        // follow it.
        assertEquals(0, TestSupport.count(standIn, "livechart"));
    }
}
