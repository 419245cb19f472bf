package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps SDK, which needs Google Play services, a host that is not here:
 * a plain FrameLayout that draws no map. getMapAsync hands the callback, on the main thread, a
 * GoogleMap that keeps what it is given; a click on the view reaches the map click listener.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> map.click());
    }

    /** Nothing to restore: no map state is kept across instances. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Nothing to resume: no map is drawn. */
    public void onResume() {
    }

    /** Nothing to pause: no map is drawn. */
    public void onPause() {
    }

    /** Nothing to release: no map is drawn. */
    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
