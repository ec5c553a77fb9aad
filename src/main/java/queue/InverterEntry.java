/*
 * Describes one failed request: the inverter's error code and message, or a connection failure,
 * stamped with the time it was made. An entry travels as a Bundle through toBundle and fromBundle,
 * which keep the source, code, message and time but drop the RequestEntry. forEntry copies the
 * same event onto another request that shares the answer. getMessage turns the code into the text
 * shown to the user.
 */
package queue;

import android.content.Context;
import android.os.Bundle;

import com.pridatia.fpm.R;

import java.io.Serializable;

/**
 * An error status of the inverter, or its failure to answer, for one request.
 */
public class InverterEntry<T> {
    public static final int ERROR_UNREACHABLE = 1;
    public static final int ERROR_API_DISABLED = 8;

    private final RequestEntry<T> requestEntry;
    private final T source;
    private final int errorCode;
    private final String message;
    private final long time;

    /**
     * requestEntry must not be null. The source is the inverter set on the request at this moment,
     * and the time is now.
     */
    public InverterEntry(RequestEntry<T> requestEntry, int errorCode, String message) {
        this(requestEntry, requestEntry.getInverter(), errorCode, message, System.currentTimeMillis());
    }

    private InverterEntry(RequestEntry<T> requestEntry, T source, int errorCode, String message, long time) {
        this.requestEntry = requestEntry;
        this.source = source;
        this.errorCode = errorCode;
        this.message = message;
        this.time = time;
    }

    @SuppressWarnings("unchecked")
    public static <T> InverterEntry<T> fromBundle(Bundle bundle) {
        // Missing keys read as 0 or null. Because the request entry is always null here,
        // getRequestEntry returns null on a rebuilt entry.
        return new InverterEntry<>(null, (T) bundle.getSerializable("source"), bundle.getInt("errorCode"),
                bundle.getString("message"), bundle.getLong("time"));
    }

    public RequestEntry<T> getRequestEntry() {
        return requestEntry;
    }

    public T getSource() {
        return source;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @param fallback the text for an error that came without one, or null for a general text.
     */
    public String getMessage(Context context, String fallback) {
        String text;
        if (errorCode == ERROR_UNREACHABLE)
            text = context.getString(R.string.error_message_unreachable);
        else if (errorCode == ERROR_API_DISABLED)
            text = context.getString(R.string.error_message_api_disabled);
        else if (message != null && !message.isEmpty())
            text = message;
        else
            text = fallback != null ? fallback : context.getString(R.string.error_message_unknown);
        // Codes 1 and 8 always take their fixed texts, even when a message came with them. For
        // example, code 12 with the message "Inverter busy" fills the format with 12 and "Inverter
        // busy".
        return context.getString(R.string.error_message_format, errorCode, text);
    }

    /**
     * The same event, for another entry that it answers.
     */
    public InverterEntry<T> forEntry(RequestEntry<T> entry) {
        return new InverterEntry<>(entry, source, errorCode, message, time);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (requestEntry != null)
            requestEntry.writeTo(bundle);
        bundle.putSerializable("source", (Serializable) source);
        bundle.putInt("errorCode", errorCode);
        bundle.putString("message", message);
        bundle.putLong("time", time);
        return bundle;
    }

    /**
     * Entries are equal when they tell of the same event, whichever request they answer.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InverterEntry))
            return false;
        InverterEntry<?> other = (InverterEntry<?>) o;
        // requestEntry and message are left out, so the copies made by forEntry count as equal to
        // the entry they came from.
        return errorCode == other.errorCode && time == other.time && java.util.Objects.equals(source, other.source);
    }

    @Override
    public int hashCode() {
        // It uses the same time and code that equals compares, so equal entries share a hash;
        // leaving source out only makes more entries collide.
        return Long.hashCode(time) * 31 + errorCode;
    }
}
