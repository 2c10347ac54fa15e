package com.obsano.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.obsano.PanioApplication;
import com.obsano.R;
import com.obsano.util.Constants;

/**
 * Settings page: the start screen, chosen among the navigation entries of the running build.
 */
public class SettingsFragment extends PreferenceFragment {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // the pro build offers my photos too, so its positions differ (see MainActivity.initNavigation)
        if (((PanioApplication) getActivity().getApplication()).isPro()) {
            ListPreference startScreen = (ListPreference) findPreference(Constants.PREF_KEY_START_SCREEN);
            startScreen.setEntries(R.array.start_screen_entries_garmelin);
            startScreen.setEntryValues(R.array.start_screen_values_garmelin);
        }
    }
}
