/*
 * Runs a bound background service that takes data requests from clients over a Messenger, answers
 * chart requests from two five-minute caches when it can, and otherwise queues them for
 * RequestExecutor. Incoming messages are handled one at a time on a single-thread executor.
 * processQueue is reached from that thread, from Timer threads and from the result callbacks, and
 * it starts at most three requests at once, spaced by an interval taken from the
 * requests-per-minute preference. Results come back through onResult and onEntry, which free a
 * slot, fill the caches, reply to the requesting entry and to similar queued entries, and pull the
 * queue again. The selected inverter lives in default shared preferences and is read again at each
 * use.
 */
package com.pridatia.fpm.requests;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.pridatia.fpm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import network.RequestCallback;
import network.RequestExecutor;
import network.TimedCache;
import network.DataStore;

import results.ChartResult;
import results.ErrorResult;
import results.Result;

import inverters.Inverter;
import inverters.InverterRepository;

import queue.EntryListener;
import queue.InverterEntry;
import queue.RequestEntry;
import queue.RequestQueue;

import org.apache.commons.lang3.time.DateUtils;

public class RequestService extends Service implements RequestCallback<Inverter>, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so listeners hear about selection changes made through the static
     * setSelectedInverter even when no service is running. Null entries are skipped.
     */
    private static final ArrayList<Inverter.InverterListener> listeners = new ArrayList<>();
    /**
     * Both caches are static, so the static clear and duration methods work without a service
     * instance. Entries expire after five minutes.
     */
    private static final TimedCache<ChartResult<Inverter>, Inverter> historyCache = new TimedCache<>(5, TimeUnit.MINUTES);
    private static final TimedCache<ChartResult<Inverter>, Inverter> todayCache = new TimedCache<>(5, TimeUnit.MINUTES);
    /**
     * Set in onCreate and cleared in onDestroy. processQueue starts nothing while this is false,
     * so timers that fire after destruction do no work.
     */
    private static boolean running = false;
    /**
     * One thread, so incoming requests and messenger removals are handled in arrival order and
     * never run concurrently with each other.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    private RequestQueue<Inverter> requestQueue;
    private SharedPreferences preferences;
    /**
     * Counts requests started but not yet answered. It is guarded by activeLock, raised in
     * processQueue and lowered in onResult and onEntry.
     */
    private int activeRequests = 0;
    private final int maxConcurrentRequests = 3;
    private final Object activeLock = new Object();
    private long lastRequestTime = 0;
    /**
     * Minimum gap between request starts. The 2000 ms value holds only until onCreate reads the
     * requests-per-minute preference.
     */
    private long requestIntervalMillis = 2000;
    private boolean autoUpdate = true;
    private final Object timerLock = new Object();
    /**
     * Due times of pending queue checks, guarded by timerLock. They let scheduleQueueCheck skip a
     * check when an earlier one is already waiting.
     */
    private final ArrayList<Long> scheduledTimes = new ArrayList<>();
    private final DataStore dataStore = new DataStore();
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles msg once handleMessage returns, so the executor task reads a
            // copy that keeps what, data and replyTo.
            Message message = new Message();
            message.copyFrom(msg);
            Messenger replyTo = message.replyTo;

            switch (message.what) {
                case 1:
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // A message that yields no entry is dropped without a reply.
                            final RequestEntry<Inverter> entry = RequestEntry.fromMessage(message);
                            if (entry != null) {
                                // The inverter selected at this moment is attached before the
                                // cache lookup and before queueing, so a later change of selection
                                // does not alter this entry.
                                entry.setInverter(getSelectedInverter(getApplicationContext()));

                                ChartResult<Inverter> result = null;
                                if (entry.isCacheable()) {
                                    // A request for today's date uses the today cache, and any
                                    // other date uses the history cache. On a hit the result is
                                    // sent straight back and the request never reaches the queue.
                                    if (DateUtils.isSameDay(entry.getDate(), new Date())) {
                                        if (shouldCacheToday()) result = todayCache.get(entry);

                                        if (result != null) {
                                            broadcastResult(result, entry);
                                            return;
                                        }
                                    } else {
                                        if (shouldCacheHistory()) result = historyCache.get(entry);

                                        if (result != null) {
                                            broadcastResult(result, entry);
                                            return;
                                        }
                                        shouldSaveHistory();
                                    }
                                }

                                // Non-cacheable entries, disabled caching and cache misses all end
                                // up here.
                                requestQueue.add(entry);
                                processQueue();
                            }
                        }
                    });
                    break;
                case 2:
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (replyTo != null) {
                                // Clients send what 2 to stop receiving replies. Without a replyTo
                                // there is nothing to remove.
                                requestQueue.removeMessenger(replyTo);
                            }
                        }
                    });
                    break;
            }
        }
    };
    private final Messenger messenger = new Messenger(handler);

    private void processQueue() {
        // These checks run without activeLock. When they fail, or when all three slots are busy,
        // no check is scheduled, so the queue waits for the next add, result or pending timer.
        // With autoUpdate off, only priority requests move on.
        if (requestQueue.hasPending() && (requestQueue.hasPriorityRequests() || autoUpdate) && running) {
            synchronized (activeLock) {
                if (activeRequests < maxConcurrentRequests) {
                    // Spacing from the last start: a last start at 10000, an interval of 2000 and
                    // now at 11500 give 500, so the queue is checked again in 500 ms.
                    long delayForLastRequest = lastRequestTime + requestIntervalMillis - System.currentTimeMillis();
                    if (delayForLastRequest > 0) {
                        scheduleQueueCheck(delayForLastRequest);
                        return;
                    }

                    RequestEntry<Inverter> entry = requestQueue.next();
                    // next can return null even though hasPending was true, and that case is
                    // retried after 500 ms.
                    if (entry == null) {
                        scheduleQueueCheck(500);
                        return;
                    }

                    // An entry whose earliest time is still in the future is not started now. A
                    // check is scheduled for that time instead.
                    long delayTime = entry.getEarliestTime() - System.currentTimeMillis();
                    if (delayTime > 0) {
                        scheduleQueueCheck(delayTime);
                    } else {
                        // The slot is counted while activeLock is held, so a callback's decrement,
                        // which needs the same lock, always comes after this increment. onResult
                        // or onEntry gives the slot back.
                        activeRequests++;
                        RequestExecutor.execute(entry.getRequest(), this, dataStore, true);
                        lastRequestTime = System.currentTimeMillis();
                        // A follow-up check one interval later lets the next slot start without
                        // waiting for a result.
                        scheduleQueueCheck(requestIntervalMillis);
                    }
                }
            }
        }
    }

    /**
     * Each messenger of the entry gets its own copy from Message.obtain(message), since one
     * Message cannot be sent twice. A client whose send throws RemoteException is removed from the
     * queue, so later replies skip it.
     */
    private void broadcastMessage(RequestEntry<Inverter> entry, Message message) {
        for (Messenger inverterMessenger : entry.getMessengers()) {
            try {
                inverterMessenger.send(Message.obtain(message));
            } catch (RemoteException e) {
                e.printStackTrace();
                requestQueue.removeMessenger(inverterMessenger);
            }
        }
    }

    /**
     * Writes the result and then the entry into one bundle. The same result therefore gets a
     * different bundle for each entry it answers.
     */
    private Bundle buildBundle(Result<Inverter> result, RequestEntry<Inverter> entry) {
        Bundle data = new Bundle();
        Result.writeToBundle(result, data);

        entry.writeTo(data);

        return data;
    }

    public static void clearHistoryCache() {
        historyCache.clear();
    }

    public static void clearTodayCache() {
        todayCache.clear();
    }

    /**
     * Returns Inverter.NONE when no id is stored, when the stored id equals NONE's id, or when
     * loading throws. Each call reads preferences and loads the inverter again.
     */
    public static Inverter getSelectedInverter(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long inverterId = settings.getLong(context.getString(R.string.pref_key_selected_inverter), Inverter.NONE.getId());

        if (inverterId == Inverter.NONE.getId()) return Inverter.NONE;
        try {
            return InverterRepository.load(inverterId, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return Inverter.NONE;
    }

    public static long getHistoryCacheDuration() {
        return historyCache.getDuration();
    }

    public static long getTodayCacheDuration() {
        return todayCache.getDuration();
    }

    public static boolean isRunning() {
        return running;
    }

    private boolean shouldCacheEmptyValues() {
        return preferences.getBoolean(getString(R.string.pref_key_cache_empty_values), getResources().getBoolean(R.bool.pref_cache_empty_values_default));
    }

    /**
     * True when any pending check is due more than threshold ms before millis. With a pending
     * check at 1000 and a threshold of 100, a new time of 1200 gives 1100 < 1200, which is true,
     * so nothing is added. A new time of 1050 gives false, and a second timer is set.
     */
    private boolean hasScheduledBefore(long millis, long threshold) {
        for (Long time : scheduledTimes) {
            if (time + threshold < millis) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldCacheHistory() {
        return preferences.getBoolean(getString(R.string.pref_key_cache_day_chart_data), getResources().getBoolean(R.bool.pref_cache_day_chart_data_default));
    }

    /**
     * Reads the same preference key and default as shouldCacheHistory, so today caching and
     * history caching switch together.
     */
    private boolean shouldCacheToday() {
        return preferences.getBoolean(getString(R.string.pref_key_cache_day_chart_data), getResources().getBoolean(R.bool.pref_cache_day_chart_data_default));
    }

    private boolean shouldSaveHistory() {
        return preferences.getBoolean(getString(R.string.pref_key_save_history_data), getResources().getBoolean(R.bool.pref_save_history_data_default));
    }

    /**
     * The selected inverter is loaded once per listener.
     */
    public static void notifyListeners(Context context) {
        for (Inverter.InverterListener listener : listeners) {
            if (listener == null) continue;
            listener.onInverterChanged(getSelectedInverter(context));
        }
    }

    /**
     * apply updates the in-memory preferences at once, so the listeners notified next already read
     * the new selection. For NONE the key is removed instead of storing its id.
     */
    public static void setSelectedInverter(Inverter inverter, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (!inverter.equals(Inverter.NONE)) {
            settings.edit().putLong(context.getString(R.string.pref_key_selected_inverter), inverter.getId()).apply();
            notifyListeners(context);
        } else {
            settings.edit().remove(context.getString(R.string.pref_key_selected_inverter)).apply();
            notifyListeners(context);
        }
    }

    /**
     * Each check runs on its own Timer thread. A new check is skipped when an earlier pending one
     * satisfies hasScheduledBefore, since that one calls processQueue and reschedules.
     */
    private void scheduleQueueCheck(long delay) {
        synchronized (timerLock) {
            long scheduledTime = System.currentTimeMillis() + delay;
            if (!hasScheduledBefore(scheduledTime, 100)) {
                scheduledTimes.add(scheduledTime);

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (timerLock) {
                            // scheduledTime is a long, which cannot widen to an int index, so it
                            // boxes to Long and the entry is removed by value. The lock is
                            // released before processQueue, which takes activeLock and may
                            // schedule again.
                            scheduledTimes.remove(scheduledTime);
                        }
                        processQueue();
                    }
                }, delay);
            }
        }
    }

    /**
     * Callback for per-entry data. It frees a slot first. Only if the request's inverter is still
     * selected does it dispatch the data and send what 91 to the request's reply entry and to each
     * similar queued entry, each with data built for that entry. processQueue runs in every case.
     */
    @Override
    public void onEntry(InverterEntry<Inverter> inverterResult) {
        synchronized (activeLock) {
            activeRequests--;
        }
        if (getSelectedInverter(getApplicationContext()).equals(inverterResult.getRequestEntry().getInverter())) {
            EntryListener.dispatch(getApplicationContext(), inverterResult);

            Message message = Message.obtain();
            message.what = 91;
            message.setData(inverterResult.toBundle());
            broadcastMessage(inverterResult.getRequestEntry().getReplyEntry(), message);

            for (RequestEntry<Inverter> entry : requestQueue.getSimilar(inverterResult.getRequestEntry())) {
                InverterEntry<Inverter> inverterEntry = inverterResult.forEntry(entry);

                // The copy keeps what 91; only the data is replaced.
                Message subMessage = Message.obtain(message);
                subMessage.setData(inverterEntry.toBundle());
                broadcastMessage(entry.getReplyEntry(), subMessage);

                EntryListener.dispatch(getApplicationContext(), inverterEntry);
            }
        }

        processQueue();
    }

    @Override
    public void onResult(Result<Inverter> result, RequestEntry<Inverter> entry) {
        synchronized (activeLock) {
            activeRequests--;
        }
        // An ErrorResult with at least one error marks its inverter flagged. An inverter that is
        // already flagged is not edited again.
        if (result instanceof ErrorResult) {
            ErrorResult.Error[] errors = ((ErrorResult) result).getErrors();
            if (errors != null && errors.length > 0) {
                Inverter inverter = result.getInverter();
                if (!inverter.isFlagged()) {
                    inverter.edit(getApplicationContext()).setFlags(true, false).apply();
                }
            }
        }

        // Chart results are cached by their date: today's go into todayCache and others into
        // historyCache. Each is stored only if that caching is on and the result has values or
        // empty results may be cached.
        if (result instanceof ChartResult) {
            Date now = new Date();
            @SuppressWarnings("unchecked")
            ChartResult<Inverter> chartResult = (ChartResult<Inverter>) result;

            if (DateUtils.isSameDay(now, chartResult.getDate())) {
                if (shouldCacheToday() && (chartResult.getValueCount() > 0 || shouldCacheEmptyValues())) {
                    todayCache.put(chartResult);
                }
            } else {
                if (shouldCacheHistory() && (chartResult.getValueCount() > 0 || shouldCacheEmptyValues())) {
                    historyCache.put(chartResult);
                }

                if (shouldSaveHistory()) {
                    chartResult.getValueCount();
                }
            }
        }

        // A result for an inverter that is no longer selected may still be cached, but it is not
        // sent. Either way the slot is freed and the queue is pulled.
        if (getSelectedInverter(getApplicationContext()).equals(result.getInverter())) {
            broadcastResult(result, entry);
        }

        processQueue();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // The queue and preferences must exist before processQueue or any message task uses them.
        requestQueue = new RequestQueue<>();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        running = true;
        super.onCreate();

        // Feeding the stored values through the change listener sets requestIntervalMillis and
        // autoUpdate before the first processQueue.
        onSharedPreferenceChanged(preferences, getString(R.string.pref_key_max_request_per_minute));
        onSharedPreferenceChanged(preferences, getString(R.string.pref_key_autoUpdate));

        processQueue();
    }

    @Override
    public void onDestroy() {
        // Pending Timer checks still fire but stop at the running check. shutdown lets tasks that
        // were already submitted finish.
        running = false;
        executor.shutdown();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.pref_key_max_request_per_minute))) {
            // Requests per minute become the gap between starts: 30 gives 60000 / 30 = 2000 ms. A
            // value of 0 throws ArithmeticException, and a non-numeric value throws
            // NumberFormatException.
            requestIntervalMillis = 60_000 / Long.parseLong(sharedPreferences.getString(key, getString(R.string.pref_defaultValue_update_interval)));
        } else if (key.equals(getString(R.string.pref_key_autoUpdate))) {
            autoUpdate = sharedPreferences.getBoolean(key, getResources().getBoolean(R.bool.pref_auto_update_default));
        }
    }

    /**
     * Sends the result as what 21 to the request's reply entry and to each similar queued entry.
     * The bundle is rebuilt per entry, so each one carries its own entry fields.
     */
    public void broadcastResult(Result<Inverter> result, RequestEntry<Inverter> entry) {
        Message message = Message.obtain();
        message.what = 21;
        message.setData(buildBundle(result, entry));

        broadcastMessage(entry.getReplyEntry(), message);

        for (RequestEntry<Inverter> subEntry : requestQueue.getSimilar(entry)) {
            Message subMessage = Message.obtain();
            subMessage.what = 21;
            subMessage.setData(buildBundle(result, subEntry));
            broadcastMessage(subEntry.getReplyEntry(), subMessage);
        }
    }
}
