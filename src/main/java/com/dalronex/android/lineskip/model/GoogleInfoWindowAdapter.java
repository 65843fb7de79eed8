/*
 * Supplies the body of Google Maps marker info windows. A single view, inflated once in the
 * constructor, is refilled with the marker's title, snippet and a fixed logo image. The adapter
 * also records which marker it last served. Because getInfoWindow returns null, the map draws its
 * default frame around these contents. doWithImage hides and reshows that last marker's window, so
 * the map requests its contents again.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.ImageLoader;

import java.util.HashMap;

public class GoogleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, ImageLoader.ImageResponseCallbacks {

    private Context _context;
    /**
     * Maps each marker to its MapPoint. It is only tested for null here, and a looked-up point is
     * not otherwise used.
     */
    private HashMap<Marker, MapPoint> _dataPairs;
    private Marker selectedMarker;
    /**
     * The same view is refilled for every marker rather than inflated per call.
     */
    private final View myContentsView;

    public GoogleInfoWindowAdapter(Context context, HashMap<Marker, MapPoint> dataPairs){
        _context = context;
        _dataPairs = dataPairs;
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myContentsView = inflater.inflate(R.layout.info_map_marker, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {

        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // Recorded so that doWithImage knows which window to refresh.
        selectedMarker = marker;
        TextView larger = myContentsView.findViewById(R.id.title);
        larger.setText(marker.getTitle());

        TextView snippet = myContentsView.findViewById(R.id.snippet);
        snippet.setText(marker.getSnippet());

        final ImageView image = myContentsView.findViewById(R.id.marker_image);
        final ProgressBar progressBar = myContentsView.findViewById(R.id.marker_loading);
        // When no map is given, the image view keeps whatever it showed before.
        if(_dataPairs != null) {
            // info window contents
            MapPoint point = _dataPairs.get(marker);

            image.setImageResource(R.drawable.logo_trans);
            image.setVisibility(View.VISIBLE);
        }


        return myContentsView;
    }

    @Override
    public void doWithImage(Bitmap image, int groupPosition, int childPosition) {
        // Hiding and then reshowing makes the map call getInfoContents again for the marker that
        // was last shown.
        selectedMarker.hideInfoWindow();
        selectedMarker.showInfoWindow();
    }
}
