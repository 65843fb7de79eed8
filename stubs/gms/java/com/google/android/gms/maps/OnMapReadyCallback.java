// Stand-in for Google Maps (an outside renderer that needs Google Play services): see SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
