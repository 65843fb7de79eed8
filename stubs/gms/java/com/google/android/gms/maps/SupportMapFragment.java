// Stand-in for Google Maps' SupportMapFragment. The map is an outside renderer that needs Google
// Play services, so this fragment shows a plain view: a row with each marker's icon (a tap shows
// its info window) and the info window of the shown marker.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.rgb(0xe8, 0xf0, 0xe0));
        map.attach(view);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
