package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK, which needs Google Play services, a host that is not here:
 * keeps the settings the app gives; the stand-in map shows no controls.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
