/*
 * Loads a separate preferences resource into a preference fragment. Values changed during the
 * tutorial are therefore written to the shared preferences, just as on the settings page.
 */
package steps;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.pridatia.fpm.R;

/**
 * Step 4 of the tutorial: a few of the settings, under the settings page's keys.
 */
public class SettingsStepFragment extends PreferenceFragmentCompat implements StepFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_tutorial, rootKey);
    }

    @Override
    public int getStep() {
        return 4;
    }
}
