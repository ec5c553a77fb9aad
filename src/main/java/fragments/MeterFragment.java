/*
 * Passes the request name "meter" to DataFragment, which shows each answer's values.
 */
package fragments;

/**
 * The meter page: the values that the inverter's meter request gives.
 */
public class MeterFragment extends DataFragment {
    public MeterFragment() {
        super("meter");
    }
}
