/*
 * Passes the request name "inverter" to DataFragment, which shows each answer's values.
 */
package fragments;

/**
 * The inverter page: the values that the inverter's inverter request gives.
 */
public class InverterFragment extends DataFragment {
    public InverterFragment() {
        super("inverter");
    }
}
