package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps SDK, which needs Google Play services, a host that is not here:
 * the stand-in map needs no initialisation, so there is nothing to do.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
