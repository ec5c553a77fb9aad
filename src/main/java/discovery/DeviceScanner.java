/*
 * Probes one address over plain HTTP at /api/info and sorts the outcome into three cases.
 * RequestExecutor.open and read make the request, and read also returns the error body of a failed
 * status. So any body that parses with a status code becomes an ApiDevice, and any other body,
 * even an error page, becomes an ApiDisabledDevice.
 */
package discovery;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import network.RequestExecutor;

/**
 * Looks for an inverter at an address typed by the user.
 */
public class DeviceScanner {
    /**
     * Asks the address for the inverter's API on the calling thread, which must not be the UI
     * thread.
     *
     * @return an ApiDevice when the API answers, an ApiDisabledDevice when a web server answers
     * without it, and no device when nothing answers.
     */
    public static Device[] scan(String address) {
        try {
            String body = RequestExecutor.read(RequestExecutor.open("http://" + address + "/api/info"));
            try {
                // The body must be a JSON object with an int at status.code; an empty body or an
                // HTML page throws JSONException and falls to the next case.
                return new Device[]{new ApiDevice(address, new JSONObject(body).getJSONObject("status").getInt("code"))};
            } catch (JSONException e) {
                return new Device[]{new ApiDisabledDevice(address)};
            }
        } catch (IOException | RuntimeException e) {
            // A failed connection gives an empty array, never null, so callers can test the length
            // alone.
            return new Device[0];
        }
    }

    public static class Device {
        private final String address;

        Device(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * A device whose API answers, with the API's status: 0 when it is ready.
     */
    public static class ApiDevice extends Device {
        private final int status;

        ApiDevice(String address, int status) {
            super(address);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * A web server whose inverter API is switched off.
     */
    public static class ApiDisabledDevice extends Device {
        ApiDisabledDevice(String address) {
            super(address);
        }
    }
}
