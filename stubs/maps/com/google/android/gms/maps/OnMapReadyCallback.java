// Stand-in for Google Maps (drawn by Google Play services on a device): only what find calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
