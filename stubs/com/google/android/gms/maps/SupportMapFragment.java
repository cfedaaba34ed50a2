// Plain stand-in for Google Play services (maps), used because that library is not on Maven Central.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xFFEEEEEE);
        if (map == null) {
            map = new GoogleMap();
        }
        return view;
    }

    /** Null until onCreateView has run, then always the same map. */
    public final GoogleMap getMap() {
        return map;
    }
}
