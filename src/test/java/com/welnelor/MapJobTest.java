package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Where a call took place, on the details tab's mini map and, tapped, on the map screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobTest {

  @Before
  public void setUp() throws Exception {
    CallJobSupport.reset();
    CallJobSupport.signIn("map");
  }

  /** The map a MapView hands to those who ask for it, once the main thread has run. */
  static GoogleMap map(MapView view) {
    GoogleMap[] map = new GoogleMap[1];
    view.getMapAsync(m -> map[0] = m);
    CallJobSupport.idle();
    return map[0];
  }

  static CallDetailsActivity detailsTab(String callId) throws Exception {
    CallDetailsActivity details = CallJobSupport.openFromCallList(callId);
    details.findViewById(R.id.detailsTabLabel).performClick();
    CallJobSupport.idle();
    return details;
  }

  @Test
  public void miniMapThenMapScreen() throws Exception {
    String callId = CallJobSupport.receiveCall("+441632960004", "Ada Lovelace", 51.5072, -0.1276);
    CallDetailsActivity details = detailsTab(callId);
    MapView mini = details.findViewById(R.id.mapView);
    assertEquals(View.VISIBLE, mini.getVisibility());
    assertEquals(View.GONE, details.findViewById(R.id.mapImageView).getVisibility());
    GoogleMap map = map(mini);
    assertEquals(51.5072, map.getCameraPosition().target.latitude, 1e-4);
    assertEquals(-0.1276, map.getCameraPosition().target.longitude, 1e-4);
    assertEquals(12f, map.getCameraPosition().zoom, 0);

    mini.performClick();
    Intent open = shadowOf(details).getNextStartedActivity();
    assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
    MapActivity screen = Robolectric.buildActivity(MapActivity.class, open).setup().get();
    GoogleMap full = map(screen.findViewById(R.id.mapView));
    assertEquals(51.5072, full.getCameraPosition().target.latitude, 1e-4);
    assertTrue(full.getUiSettings().isZoomControlsEnabled());
  }

  /** A call with no place shows the plain picture, and the map screen closes for it. */
  @Test
  public void noPlaceNoMap() throws Exception {
    String callId = CallJobSupport.receiveCall("+441632960005", null, null, null);
    CallDetailsActivity details = detailsTab(callId);
    assertEquals(View.GONE, details.findViewById(R.id.mapView).getVisibility());
    assertEquals(View.VISIBLE, details.findViewById(R.id.mapImageView).getVisibility());
    Intent open = new Intent(details, MapActivity.class).putExtra("call_client_id", callId);
    assertTrue(Robolectric.buildActivity(MapActivity.class, open).setup().get().isFinishing());
  }
}
