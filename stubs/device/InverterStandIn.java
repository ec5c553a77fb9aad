/*
 * Runs an HTTP server on the given port, where 0 picks a free one, and logs each request URI with
 * its query in requests. Paths outside /api/ get a plain page. /api/ paths get JSON with a status,
 * an error list and a data object built from the current local time. The mode field may be changed
 * while the server is running.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the inverter device: a small HTTP server with the inverter's JSON API under /api/,
 * answering with values it computes from the time of day. Every other path is a plain web page.
 * Start: java stubs/device/InverterStandIn.java PORT [ok|disabled|error|errors]
 * disabled: the API answers 404 (switched off); error: it answers error status 12;
 * errors: its answers hold an error list.
 */
public class InverterStandIn {
    private static final String[] DAY_SERIES = {"production", "consumption", "feed_in", "purchased", "self_consumption", "battery_charge", "battery_discharge"};
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile String mode;
    private final HttpServer server;
    private final long started = System.currentTimeMillis();

    public InverterStandIn(int port, String mode) throws IOException {
        this.mode = mode;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Inverter stand-in on port " + new InverterStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "ok").getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        int code = !path.startsWith("/api/") ? 200 : mode.equals("disabled") ? 404 : mode.equals("error") ? 503 : 200;
        String body;
        if (code == 503)
            body = "{\"status\":{\"code\":12,\"reason\":\"Inverter busy\"}}";
        else if (code == 404 || !path.startsWith("/api/"))
            body = "<html><body>Inverter" + (code == 404 ? ": API disabled" : "") + "</body></html>";
        else
            body = "{\"status\":{\"code\":0},\"errors\":[" + (mode.equals("errors") ? "{\"code\":3,\"message\":\"Meter not answering\"}" : "")
                    + "],\"data\":" + data(path.substring(5), exchange.getRequestURI().getQuery()) + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sun on a clear day: 0 at night, 1 at noon. */
    private static double sun(double hour) {
        return Math.max(0, Math.sin(Math.PI * (hour - 6) / 12));
    }

    /** The seven day series at an hour, in Wh: a third of a surplus or deficit goes through the battery. */
    private static double[] hour(double hour) {
        double production = 5000 * sun(hour), load = 400 + 300 * Math.pow(Math.sin(Math.PI * hour / 24), 2);
        double surplus = Math.max(0, production - load), deficit = Math.max(0, load - production);
        return new double[]{production, load, surplus * 2 / 3, deficit * 2 / 3, Math.min(production, load), surplus / 3, deficit / 3};
    }

    private String data(String request, String query) {
        LocalDateTime now = LocalDateTime.now();
        double time = now.getHour() + now.getMinute() / 60.0 + now.getSecond() / 3600.0;
        double[] current = hour(time);
        double today = 0;
        for (int h = 0; h < now.getHour(); h++)
            today += hour(h)[0];
        switch (request) {
            case "info":
                return object("Name", "\"Inverter stand-in\"");
            case "overview":
                return object("Power (W)", current[0], "Load (W)", current[1], "Energy today (kWh)", today / 1000,
                        "Total energy (kWh)", 3000 + now.getDayOfYear() * 20 + today / 1000);
            case "inverter":
                return object("DC voltage (V)", 300 + 100 * sun(time), "AC voltage (V)", 230 + 2 * sun(time),
                        "Frequency (Hz)", 50, "Temperature (C)", 25 + 20 * sun(time));
            case "meter":
                return object("Grid power (W)", current[3] - current[2], "Voltage (V)", 230 + 2 * sun(time));
            case "logger":
                return object("Name", "\"Logger stand-in\"", "Uptime (s)", (System.currentTimeMillis() - started) / 1000,
                        "Requests answered", requests.size());
            case "storage":
                return object("State of charge (%)", 20 + 70 * Math.min(1, today / 25000), "Battery power (W)", current[5] - current[6]);
            case "livechart":
                return object("power", current[0], "load", current[1], "feed_in", current[2], "purchased", current[3]);
            case "daychart":
                LocalDate day = LocalDate.parse(query.substring(query.indexOf('=') + 1));
                int hours = day.isBefore(now.toLocalDate()) ? 24 : day.isAfter(now.toLocalDate()) ? 0 : now.getHour() + 1;
                StringBuilder json = new StringBuilder("{");
                for (int s = 0; s < DAY_SERIES.length; s++) {
                    json.append(s == 0 ? "\"" : ",\"").append(DAY_SERIES[s]).append("\":[");
                    for (int h = 0; h < hours; h++)
                        json.append(h == 0 ? "" : ",").append(format(hour(h)[s]));
                    json.append(']');
                }
                return json.append('}').toString();
            default:
                return "{}";
        }
    }

    private static String object(Object... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2)
            json.append(i == 0 ? "\"" : ",\"").append(pairs[i]).append("\":").append(format(pairs[i + 1]));
        return json.append('}').toString();
    }

    private static String format(Object value) {
        return value instanceof Double ? String.format(Locale.US, "%.1f", value) : value.toString();
    }
}
