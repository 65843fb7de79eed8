// Stand-in for Google Maps' UiSettings: see SupportMapFragment.
package com.google.android.gms.maps;

public class UiSettings {
    boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
