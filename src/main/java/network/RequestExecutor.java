/*
 * Builds the URL from the inverter's scheme and host plus /api/ and the request's path, reads the
 * answer and decides the outcome. A failed connection or read, a non-zero status code in the JSON,
 * a non-200 HTTP code without a status, or a 404 ends in onEntry. Otherwise the answer becomes an
 * ErrorResult when it lists errors, a ChartResult when the request is cacheable, or a plain
 * Result. DeviceScanner also uses open and read.
 */
package network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import inverters.Inverter;
import queue.InverterEntry;
import queue.RequestEntry;
import results.ChartResult;
import results.ErrorResult;
import results.Result;

/**
 * Sends a request to its inverter's JSON API and calls back exactly once.
 */
public class RequestExecutor {
    /**
     * @param async true to send the request on a new thread, false to send it on this one.
     */
    public static void execute(final RequestEntry<Inverter> request, final RequestCallback<Inverter> callback, DataStore dataStore, boolean async) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                send(request, callback);
            }
        };
        // With async the callback runs on the new thread; otherwise it runs before execute
        // returns.
        if (async)
            new Thread(task).start();
        else
            task.run();
    }

    private static void send(RequestEntry<Inverter> request, RequestCallback<Inverter> callback) {
        Inverter inverter = request.getInverter();
        int httpCode;
        String body;
        try {
            HttpURLConnection connection = open((inverter.useHttps() ? "https://" : "http://") + inverter.getHost() + "/api/" + request.getPath());
            // getResponseCode is where the connection is actually made, so both timeouts take
            // effect inside this try.
            httpCode = connection.getResponseCode();
            body = read(connection);
        } catch (IOException | RuntimeException e) {
            // Any exception here, including a timeout or a malformed URL, is reported as
            // unreachable with its text, and nothing else is called.
            callback.onEntry(new InverterEntry<>(request, InverterEntry.ERROR_UNREACHABLE, e.toString()));
            return;
        }

        JSONObject answer;
        try {
            answer = new JSONObject(body);
        } catch (JSONException e) {
            // A body that is not a JSON object is treated as an answer with no status, errors or
            // data, so the HTTP code alone decides.
            answer = new JSONObject();
        }
        JSONObject status = answer.optJSONObject("status");
        // A present status object's code wins, and it is 0 if the object has none; without a
        // status, HTTP 200 gives 0 and any other code passes through, so 503 stays 503.
        int code = status != null ? status.optInt("code") : httpCode == HttpURLConnection.HTTP_OK ? 0 : httpCode;
        // A web server that has no API page answers 404: the inverter's API is switched off.
        if (httpCode == HttpURLConnection.HTTP_NOT_FOUND)
            code = InverterEntry.ERROR_API_DISABLED;
        // Any non-zero code stops here; the reason is null when the answer had no status object.
        if (code != 0) {
            callback.onEntry(new InverterEntry<>(request, code, status != null ? status.optString("reason") : null));
            return;
        }

        // The results get the parsed answer written out again, not the raw body.
        String json = answer.toString();
        JSONArray errors = answer.optJSONArray("errors");
        JSONObject data = answer.optJSONObject("data");
        Result<Inverter> result;
        if (errors != null && errors.length() > 0) {
            ErrorResult.Error[] list = new ErrorResult.Error[errors.length()];
            for (int i = 0; i < list.length; i++) {
                JSONObject error = errors.optJSONObject(i);
                // An element that is not an object becomes code 0 with no message.
                list[i] = new ErrorResult.Error(error == null ? 0 : error.optInt("code"), error == null ? null : error.optString("message"));
            }
            result = new ErrorResult(inverter, json, list);
        } else if (request.isCacheable()) {
            int valueCount = 0;
            // Counts every element of every array in data: {"a":[1,2,3],"b":[4,5]} gives 5, and
            // non-array values or a missing data object add nothing.
            for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
                JSONArray values = data.optJSONArray(keys.next());
                valueCount += values == null ? 0 : values.length();
            }
            result = new ChartResult<>(inverter, json, request, valueCount);
        } else {
            result = new Result<>(inverter, json);
        }
        callback.onResult(result, request);
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * @return the answer's body, or its error body when the status is an error.
     */
    public static String read(HttpURLConnection connection) throws IOException {
        // The split point is 400, so an error page's body is still returned.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream can be null when the server sent no body, and that becomes an empty
        // string.
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream input = in) {
            // Reads until the stream ends, which read signals with -1. The bytes are decoded only
            // after all have arrived, so a multibyte UTF-8 character split across buffers still
            // decodes correctly.
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
