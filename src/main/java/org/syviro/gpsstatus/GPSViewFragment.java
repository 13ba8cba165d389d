package org.syviro.gpsstatus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The sky view page, with the values of the last fix above it.
 */
public class GPSViewFragment extends Fragment {

    public static GPSViewFragment newInstance() {
        return new GPSViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page's views now stand in the activity, so the saved colours reach them.
        ((MainActivity) getActivity()).changeColors();
    }
}
