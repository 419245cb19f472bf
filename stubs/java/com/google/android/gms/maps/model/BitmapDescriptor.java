package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK, which needs Google Play services, a host that is not here:
 * a marker image, here only the hue of the default marker.
 */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
