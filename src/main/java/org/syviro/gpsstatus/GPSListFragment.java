package org.syviro.gpsstatus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page of SNR bars. Its chart reads the saved colours itself when it draws.
 */
public class GPSListFragment extends Fragment {

    public static GPSListFragment newInstance() {
        return new GPSListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }
}
