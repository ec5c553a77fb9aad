/*
 * Passes the request name "logger" to DataFragment, which shows each answer's values.
 */
package fragments;

/**
 * The logger page: the values that the inverter's logger request gives.
 */
public class LoggerFragment extends DataFragment {
    public LoggerFragment() {
        super("logger");
    }
}
