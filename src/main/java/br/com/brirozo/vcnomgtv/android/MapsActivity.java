/*
 * Lets the user pick a point on a Google map and returns its address text to the caller. onCreate
 * wires the map, then setMap checks Play services. If they are unavailable, an error dialog closes
 * the screen when dismissed. Otherwise it puts a draggable marker on the last known location and
 * asks for location updates, and each update moves that single marker. A marker drag or a long
 * click stops the updates, so the user's choice is not replaced by the next fix. Select returns
 * the marker's snippet with RESULT_OK, and Cancel returns RESULT_CANCELED. If the first location
 * cannot be geocoded, the screen returns RESULT_FIRST_USER.
 */
package br.com.brirozo.vcnomgtv.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.component.Base;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends Base implements LocationListener, View.OnClickListener,
		GoogleMap.OnMapLongClickListener {

	/**
	 * Drag start stops location updates on the activity's manager. Drag end geocodes the new
	 * position into the snippet and reopens the info window.
	 */
	public class CustomMarkerDragListener implements GoogleMap.OnMarkerDragListener {

		private Context context;

		public CustomMarkerDragListener(Context context) {
			this.context = context;
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			String snippet = getSnippet(marker.getPosition(), context);
			marker.setSnippet(snippet);
			marker.showInfoWindow();
		}

		@Override
		public void onMarkerDrag(Marker marker) {
		}

		@Override
		public void onMarkerDragStart(Marker marker) {
			locationManager.removeUpdates(MapsActivity.this);
		}
	}

	/**
	 * getFromLocation is asked for one result, and only that first address is used.
	 */
	private static final int MAX_ADDRESSES = 1;
	private static final float INITIAL_ZOOM = 15f;
	/**
	 * Passed to requestLocationUpdates, which reads the distance in metres and the time in
	 * milliseconds. A new fix is delivered only after 3 seconds and 10 metres.
	 */
	private static final long UPDATE_MIN_DISTANCE = 10;
	private static final long UPDATE_MIN_TIME = 3000;
	
	public static final int REQUEST_LOCATION = 80;
	
	private Button btnSelecionar;
	private Button btnCancelar;
	private Marker marker;
	private GoogleMap map;
	private LocationManager locationManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		// Must run before setMap, which adds the marker and listener to map.
		setUpMap();

		btnSelecionar = (Button) findViewById(R.id.btn_selecionar);
		btnSelecionar.setOnClickListener(this);

		btnCancelar = (Button) findViewById(R.id.btn_cancelar);
		btnCancelar.setOnClickListener(this);
		
		setMap();

		setActionBar(false);
	}

	private void setUpMap() {
		// The null check lets onResume call this again without fetching the map or registering the
		// long-click listener twice.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			map.setOnMapLongClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen closes, the device stops sending it updates.
		if (locationManager != null) locationManager.removeUpdates(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_selecionar:
			// Until a location or a long click places the marker there is nothing to select.
			if (marker == null) break;
			// Pegar a localização do marker após ele ser movido e tranferir para a intent através do extra
			String locationStr = getResources().getString(R.string.location);
			Intent resultIntent = new Intent();
			// The extra's key is the text of the location string resource. The value can be null
			// when geocoding failed, or empty when the address had neither a line nor a locality.
			resultIntent.putExtra(locationStr, marker.getSnippet());
			setResult(RESULT_OK, resultIntent);
			finish();
			break;
		case R.id.btn_cancelar:
			setResult(RESULT_CANCELED, null);
			finish();
			break;
		}
	}

	private void setMap() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (status != ConnectionResult.SUCCESS) {
			// Passed to the Play services error dialog as the request code for any resolution
			// screen it starts.
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
			// Keeps Select a no-op while the dialog is up.
			marker = null;
		} else {
			// Get the location manager
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Define the criteria how to select the location provider
			Criteria criteria = new Criteria();

			// get the best provider (GPS or NETWORK)
			String provider = locationManager.getBestProvider(criteria, true);
			Log.d("VcnoMGTV", "Best provider: " + provider);

			if (provider == null) {
				// no gps provider is available
				Toast.makeText(this, getResources().getString(R.string.error_access_gps), Toast.LENGTH_LONG).show();
				finish();
			} else {
				Location location = locationManager.getLastKnownLocation(provider);

				if (location == null) {
					// get fallback provider
					List<String> providers = locationManager.getProviders(true);
					// The first enabled provider that has a cached fix wins.
					for (String pro : providers) {
						Log.d("VcnoMGTV", "Fallback provider: " + pro);
						location = locationManager.getLastKnownLocation(pro);
						if (location != null) {
							break;
						}
					}
				}

				if (location == null) {
					// No marker is placed yet. Updates are still requested below, so the first fix
					// that arrives places the marker.
					Toast.makeText(this, getResources().getString(R.string.error_access_location), Toast.LENGTH_LONG)
							.show();
				} else {
					LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
					String snippet = getSnippet(currentLatLng, this);
					
					if (snippet == null) {
						// Returning here skips the drag listener and the update request, so no
						// updates are left running.
						setResult(RESULT_FIRST_USER);
						finish();
						return;
					}
					
					map.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
					// Centres first, then applies zoom level 15.
					map.moveCamera(CameraUpdateFactory.zoomTo(MapsActivity.INITIAL_ZOOM));
					MarkerOptions options = new MarkerOptions();
					options.title(getResources().getString(R.string.current_location)).snippet(snippet)
							.position(currentLatLng).draggable(true);
					marker = map.addMarker(options);
				}

				// This override replaces the inner class's drag-end behaviour, so the info
				// window is not reopened after a drag. Drag start still stops updates. It is set
				// whether the marker comes from the last location or from the first update.
				map.setOnMarkerDragListener(new CustomMarkerDragListener(this) {

					@Override
					public void onMarkerDragEnd(Marker marker) {
						Log.d("VcnoMGTV", "Marker dragged");
						String snippet = getSnippet(marker.getPosition(), MapsActivity.this);
						marker.setSnippet(snippet);
					}
				});

				// set gps location update
				locationManager.requestLocationUpdates(provider, MapsActivity.UPDATE_MIN_TIME,
						MapsActivity.UPDATE_MIN_DISTANCE, this);
			}
		}
	}

	// Returns the address text for the position, or null if geocoding fails
	private static String getSnippet(LatLng latLng, Context context) {
		Geocoder gc = new Geocoder(context, Locale.getDefault());

		String snippet = null;

		try {
			List<Address> addresses = gc.getFromLocation(latLng.latitude, latLng.longitude, MAX_ADDRESSES);

			if (addresses.size() > 0) {
				Address addr = addresses.get(0);

				String address = null;

				if (addr.getMaxAddressLineIndex() >= 0) address = addr.getAddressLine(0);
				String city = addr.getLocality();

				if (city != null || address != null) {
					if (city != null && address != null) snippet = String.format("%s, %s", address, city);
					else if (city == null) snippet = address;
					else snippet = city;
				} else {
					snippet = "";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return snippet;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix recentres and re-zooms the camera and replaces the marker. A marker the user
		// dragged is overwritten unless a drag has already stopped the updates.
		LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		String snippet = getSnippet(currentLatLng, this);

		map.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
		map.moveCamera(CameraUpdateFactory.zoomTo(MapsActivity.INITIAL_ZOOM));

		MarkerOptions options = new MarkerOptions();
		options.title(getResources().getString(R.string.current_location)).snippet(snippet).position(currentLatLng)
				.draggable(true);

		// The old marker is removed first so the map never shows more than one.
		if (marker != null) marker.remove();
		marker = map.addMarker(options);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	// If the user long clicks on the map, stop the location updates
	@Override
	public void onMapLongClick(LatLng point) {
		locationManager.removeUpdates(this);
		
		// The marker moves to the clicked point even when no address is found; its snippet is then
		// null.
		String snippet = getSnippet(point, this);
		MarkerOptions options = new MarkerOptions();
		options.title(getResources().getString(R.string.current_location))
				.snippet(snippet)
				.position(point).draggable(true);
		
		if (marker != null) marker.remove();
		marker = map.addMarker(options);
	}
}
