package org.syviro.gpsstatus;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page of the speed in large text, turned and mirrored as the settings say.
 */
public class SpeedFragment extends Fragment {

    public static SpeedFragment newInstance() {
        return new SpeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The large speed view now stands in the activity, as changeColors and displaySpeed need.
        MainActivity activity = (MainActivity) getActivity();
        activity.changeColors();
        activity.displaySpeed(PreferenceManager.getDefaultSharedPreferences(activity).getString("speedOrientation", "norm"));
    }
}
