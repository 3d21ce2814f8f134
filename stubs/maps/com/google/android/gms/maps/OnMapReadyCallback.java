// Stand-in for the Google Maps Android API (served by no registry reached here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
