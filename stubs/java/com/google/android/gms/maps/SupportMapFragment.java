package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * STAND-IN for Google Maps' map fragment (a renderer; the served version is AndroidX-only): a
 * plain light-green area where the map would be drawn. Its view is a ViewGroup, as the real one's.
 */
public class SupportMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout map = new FrameLayout(inflater.getContext());
        map.setBackgroundColor(Color.rgb(0xDC, 0xED, 0xC8));
        return map;
    }
}
