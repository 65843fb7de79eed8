// Stand-in for Google Maps' GoogleMap: keeps the markers added to it, shows them as icons in the
// plain view of SupportMapFragment, shows a marker's info window through the InfoWindowAdapter
// that was set and routes a tap on it to the info-window click listener.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private LinearLayout view, markerRow;
    private Marker shown;
    private LatLng target;
    private float zoom;
    private boolean myLocationEnabled;

    void attach(LinearLayout view) {
        this.view = view;
        markerRow = new LinearLayout(view.getContext());
        view.addView(markerRow);
    }

    /**
     * Only stores the flag; the real GoogleMap turns on its my-location layer and throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = update.target;
        if (!Float.isNaN(update.zoom))
            zoom = update.zoom;
    }

    /**
     * Moves at once with no animation, unlike the real map.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
        shown = null;
        if (view != null) {
            markerRow.removeAllViews();
            view.removeAllViews();
            view.addView(markerRow);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options);
        markers.add(marker);
        if (view != null) {
            ImageView icon = new ImageView(view.getContext());
            if (options.getIcon() != null)
                icon.setImageResource(options.getIcon().resourceId);
            icon.setContentDescription(options.getTitle());
            icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    marker.showInfoWindow();
                }
            });
            markerRow.addView(icon);
        }
        return marker;
    }

    public void showInfoWindow(final Marker marker) {
        hideInfoWindow(shown);
        shown = marker;
        if (view == null)
            return;
        // With no adapter, or with both its methods giving null, this stub shows no window; the
        // real map falls back to its default window with title and snippet.
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null)
            window = infoWindowAdapter.getInfoContents(marker);
        if (window == null)
            return;
        window.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(window);
    }

    public void hideInfoWindow(Marker marker) {
        if (marker == null || marker != shown)
            return;
        shown = null;
        if (view != null && view.getChildCount() > 1)
            view.removeViewAt(1);
    }
}
