/*
 * Holds one request waiting for an inverter's answer: the API path, an optional chart day, whether
 * it is urgent, the earliest time it may go out, and the messengers to reply to. Entries come from
 * client messages through fromMessage and get their inverter from setInverter. The queue and
 * ChartResult compare entries with isSimilar, so one answer can serve several of them.
 */
package queue;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * One queued request: what is asked (a page of the inverter's API, a day for charts), for which
 * inverter, and the messengers that wait for the answer.
 */
public class RequestEntry<T> {
    public static final String KEY_REQUEST = "request";
    public static final String KEY_DATE = "date";
    public static final String KEY_PRIORITY = "priority";

    private final String request;
    private final long date;
    private final boolean priority;
    /**
     * Set when the entry is built, so RequestQueue.next treats a new entry as due at once.
     */
    private final long earliestTime = System.currentTimeMillis();
    private final ArrayList<Messenger> messengers = new ArrayList<>();
    private T inverter;

    /**
     * @param date the day of a chart in milliseconds, 0 for requests without a day.
     */
    public RequestEntry(String request, long date, boolean priority) {
        this.request = request;
        this.date = date;
        this.priority = priority;
    }

    /**
     * @return the request that a what 1 message asks for, with its replyTo as messenger, or null
     * when the message holds no request.
     */
    public static <T> RequestEntry<T> fromMessage(Message message) {
        Bundle data = message.peekData();
        // A message without data, or without a request string, yields null before any entry is
        // built.
        if (data == null || data.getString(KEY_REQUEST) == null)
            return null;
        RequestEntry<T> entry = new RequestEntry<>(data.getString(KEY_REQUEST), data.getLong(KEY_DATE), data.getBoolean(KEY_PRIORITY));
        // Without a replyTo, the entry starts with an empty messenger list.
        if (message.replyTo != null)
            entry.messengers.add(message.replyTo);
        return entry;
    }

    public void setInverter(T inverter) {
        this.inverter = inverter;
    }

    public T getInverter() {
        return inverter;
    }

    /**
     * Only charts of a day are cached.
     */
    public boolean isCacheable() {
        return date > 0;
    }

    public Date getDate() {
        return new Date(date);
    }

    public long getEarliestTime() {
        return earliestTime;
    }

    public boolean isPriority() {
        return priority;
    }

    /**
     * The entry is itself the request that the executor sends.
     */
    public RequestEntry<T> getRequest() {
        return this;
    }

    /**
     * The entry whose messengers get the answer: this one.
     */
    public RequestEntry<T> getReplyEntry() {
        return this;
    }

    public ArrayList<Messenger> getMessengers() {
        return messengers;
    }

    /**
     * @return the path of the request below the API's root, such as daychart?date=2026-12-15.
     */
    public String getPath() {
        // For date 0 the path is the request alone, such as info. A chart day appends the day,
        // formatted in the US locale and in the default time zone that SimpleDateFormat uses.
        return isCacheable() ? request + "?date=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getDate()) : request;
    }

    /**
     * True when the same answer serves both entries.
     */
    public boolean isSimilar(RequestEntry<T> other) {
        // Priority and messengers play no part, so an urgent request and a background request for
        // the same inverter and path match.
        return Objects.equals(inverter, other.inverter) && getPath().equals(other.getPath());
    }

    /**
     * Only the request and the date are written; the priority flag is not.
     */
    public void writeTo(Bundle bundle) {
        bundle.putString(KEY_REQUEST, request);
        bundle.putLong(KEY_DATE, date);
    }
}
