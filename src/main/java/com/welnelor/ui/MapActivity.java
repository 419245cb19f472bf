/*
 * Shows where one call took place, as a marker on a Google map. onCreate reads "call_client_id",
 * and loadClient fills the contact name, number and coordinates from CallRepository. If both
 * coordinates are non-zero, the MapView is created and asynchronously hands over a map, and
 * showLocation drops a titled marker and centres the camera. In every other case the activity
 * finishes. The stored mapView receives the resume, pause and destroy lifecycle calls.
 */
package com.welnelor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class MapActivity extends BaseActivity {
	private String clientId, contactNumber, contactName;
	/**
	 * Zero stands for no location. If no call row matches, these keep their zero defaults.
	 */
	private Float longitude = 0f, latitude = 0f;
	GoogleMap googleMap;
	/**
	 * Set only when the map is actually shown, so the lifecycle overrides skip it otherwise.
	 */
	private MapView mapView;

	private void loadClient() {
		AppLogger.logStartDebug();
		CallRepository callRepository = new CallRepository(this);
		Cursor clientLog = callRepository.findCallByClientId(clientId);
		if (clientLog.getCount() > 0) {
			contactNumber = clientLog.getString(clientLog.getColumnIndex("contact_number"));
			contactName = clientLog.getString(clientLog.getColumnIndex("contact_name"));
			longitude = clientLog.getFloat(clientLog.getColumnIndex("lon"));
			latitude = clientLog.getFloat(clientLog.getColumnIndex("lat"));
		}

		AppLogger.debug("Records found for call client_id: " + clientLog.getCount());
		// The cursor and the repository are closed as soon as the values are copied into fields.
		clientLog.close();
		callRepository.close();

		AppLogger.logEnd();
	}

	private void showLocation() {
		AppLogger.logStartDebug();

		AppLogger.debug("lon=" + longitude + " lat=" + latitude);

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
			}
		});

		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);

		// The marker title uses the contact name when it is non-blank and falls back to the
		// number.
		String title = getString(R.string.call_with) + " ";
		if (!contactName.trim().equals("")) {
			title += contactName;
		} else {
			title += contactNumber;
		}

		MarkerOptions marker = new MarkerOptions();
		marker.position(new LatLng(latitude, longitude));
		marker.title(title);
		marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		googleMap.addMarker(marker);

		CameraPosition.Builder builder = new CameraPosition.Builder();
		builder.target(new LatLng(latitude, longitude));
		// Zoom 12 centred on the marker; the camera moves at once, with no animation.
		builder.zoom(12);
		CameraPosition cameraPosition = builder.build();

		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		AppLogger.logEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			clientId = extras.getString("call_client_id");
			if (clientId != null) {
				// Link the back button
				ImageButton backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
				TextView toolbarText = (TextView) findViewById(R.id.toolbarText);
				Button toolbarButton = (Button) findViewById(R.id.toolbarButton);
				if (backButton != null && toolbarText != null && toolbarButton != null) {
					backButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogger.debug("Back button clicked");
							finish();
						}
					});

					toolbarButton.setVisibility(View.GONE);

					toolbarText.setText(R.string.location);
				}

				// Get the client details
				loadClient();

				MapView mapView = (MapView) findViewById(R.id.mapView);
				if (mapView != null) {
					// Either coordinate being exactly 0 ends the activity. For example, lat 51.5
					// with lon 0 also finishes without showing a map.
					if (longitude != 0 && latitude != 0) {
						mapView.setVisibility(View.VISIBLE);

						// MapView requires its onCreate, with the saved state, before getMapAsync.
						// The later lifecycle calls are forwarded through the mapView field.
						mapView.onCreate(savedInstanceState);
						this.mapView = mapView;

						try {
							// A failure here is only logged, and the map is still requested.
							MapsInitializer.initialize(MapActivity.this);
						} catch (Exception ex) {
							AppLogger.error("Exception thrown trying to initialise the map: " + ex.getMessage());
						}

						mapView.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap map) {
								//Display the map with the details
								googleMap = map;

								// showLocation uses googleMap, so it runs only from this callback,
								// after the map exists.
								showLocation();
							}
						});
					} else {
						finish();
					}
				} else {
					finish();
				}
			} else {
				AppLogger.error("call_client_id was null, unable to proceed");
				finish();
			}
		} else {
			AppLogger.error("No extras passed with intent, unable to determine the call_client_id");
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logStartDebug();
		AppUtils.setCurrentScreen(this, R.string.firebase_map_details);
		if (mapView != null) {
			mapView.onResume();
		}
		AppLogger.logEnd();
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}
}
