package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK, which needs Google Play services, a host that is not here:
 * called by MapView.getMapAsync with the map.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
