/*
 * Stand-in for android.support.v4.preference.PreferenceFragment, which no registry serves here: a
 * support-v4 Fragment that shows android.preference preferences in a list, with the members that
 * PreferencesFragment calls.
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceScreen preferenceScreen;

    /**
     * Inflates the preferences, which store their values in the default shared preferences.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceManager preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        preferenceScreen.bind(list);
        return list;
    }
}
