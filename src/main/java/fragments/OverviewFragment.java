/*
 * Passes the request name "overview" to DataFragment, which shows each answer's values.
 */
package fragments;

/**
 * The overview page: the current figures of the inverter.
 */
public class OverviewFragment extends DataFragment {
    public OverviewFragment() {
        super("overview");
    }
}
