/*
 * Shows the settings page, keeps its root screen, and swaps nested screens into this same
 * fragment. consumeBackPress swaps the root back, so the host can tell whether a back press was
 * handled.
 */
package settings;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.pridatia.fpm.R;

/**
 * The settings page. Its sub-screen opens in place, and a back press leaves it.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    private PreferenceScreen root;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Remembered so that consumeBackPress can tell a sub-screen from the root.
        root = getPreferenceScreen();
        EditTextPreference requestsPerMinute = findPreference(getString(R.string.pref_key_max_request_per_minute));
        // RequestService divides a minute by this number: only whole numbers from 1 are taken.
        requestsPerMinute.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Accepts 1 to 999999 written without a leading zero. Values such as "0", "07",
                // "-1" and "20.5" are refused, and the old value stays.
                return newValue.toString().matches("[1-9][0-9]{0,5}");
            }
        });
    }

    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        setPreferenceScreen(preferenceScreen);
    }

    /**
     * @return true when the back press left a sub-screen.
     */
    public boolean consumeBackPress() {
        // Before onCreatePreferences has run, root is null and no press is consumed.
        if (root == null || getPreferenceScreen() == root)
            return false;
        setPreferenceScreen(root);
        return true;
    }
}
