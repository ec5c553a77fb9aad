/*
 * Passes the request name "storage" to DataFragment, which shows each answer's values.
 */
package fragments;

/**
 * The storage page: the values that the inverter's storage request gives.
 */
public class StorageFragment extends DataFragment {
    public StorageFragment() {
        super("storage");
    }
}
