/*
 * Drives the map picker screen under Robolectric, starting from the media page of a logged-in main
 * screen, with the device's geocoder replaced by DeviceGeocoder and a map that only records its
 * markers and camera. Each test opens the map by clicking the page's location icon, capturing the
 * started intent and building the map activity from it. It then feeds location updates through the
 * shadowed LocationManager and user gestures through the map's longClick and drag. Asserts read
 * the single marker, the screen's result and, once backToForm hands that result to the main
 * screen, the form's place field. The request and screen fields link these steps, so openMap must
 * run before backToForm or before destroying the screen.
 */
package br.com.brirozo.vcnomgtv.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import br.com.brirozo.vcnomgtv.android.fragment.FragmentMidia;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Config annotation installs DeviceGeocoder for every test here, so any Geocoder the app
 * creates answers through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsActivityTest.DeviceGeocoder.class)
public class MapsActivityTest {

	/** The device's geocoder: one address per point, or none while it fails. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {

		/**
		 * This flag is static because Robolectric creates the shadow instances itself. openMap
		 * sets it before every opening, so a value left over from an earlier test never carries
		 * into the next one.
		 */
		static boolean failing;

		/**
		 * This replaces Geocoder.getFromLocation and ignores max: it returns one address, or an
		 * empty list while failing is set.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			List<Address> addresses = new ArrayList<Address>();
			// An empty list is the case the third test expects to close the map with
			// RESULT_FIRST_USER.
			if (failing) return addresses;
			Address address = new Address(Locale.getDefault());
			// Locale.US keeps the decimal point whatever the default locale is. For example,
			// (-18.918, -48.277) gives "Rua -18.918 -48.277", and the tests expect the marker
			// snippet to add ", Uberlândia" from the locality.
			address.setAddressLine(0, String.format(Locale.US, "Rua %.3f %.3f", latitude, longitude));
			address.setLocality("Uberlândia");
			addresses.add(address);
			return addresses;
		}
	}

	/**
	 * JUnit builds a new instance for each test, so every test gets its own main screen under a
	 * fresh e-mail.
	 */
	private final MainActivity main = TestSupport.mainScreen(TestSupport.unique("mapa"));
	private final View page = TestSupport.page(main, FragmentMidia.class);
	private final LocationManager device = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
	private Intent request;
	private ActivityController<MapsActivity> screen;

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A location update, after the 3 s that the screen asks between two. */
	private void update(Location location) {
		// Advancing the main looper's clock by 3 s first lets the screen accept the update. The
		// elapsed time is then stamped from that advanced clock. The final idle runs the screen's
		// callbacks before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(device).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MapsActivity openMap(boolean geocoderFails) {
		DeviceGeocoder.failing = geocoderFails;
		page.findViewById(R.id.img_getlocation).performClick();
		// The started intent is kept so backToForm can answer this same request.
		request = shadowOf(main).getNextStartedActivity();
		// setup takes the screen through create, start and resume. The controller is kept so a
		// test can pause, stop and destroy it later.
		screen = Robolectric.buildActivity(MapsActivity.class, request).setup();
		return screen.get();
	}

	private static GoogleMap map(MapsActivity maps) {
		return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static Marker marker(MapsActivity maps) {
		// Asserting exactly one marker checks that the screen moves or replaces its marker rather
		// than adding another one.
		assertEquals(1, map(maps).getMarkers().size());
		return map(maps).getMarkers().get(0);
	}

	private String backToForm(MapsActivity maps) {
		// Hands the map's result code and intent to the main screen, as the system would after the
		// map finishes. The place field then reads "" when the result was a cancel.
		shadowOf(main).receiveResult(request, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
		return ((EditText) page.findViewById(R.id.edt_local)).getText().toString();
	}

	@Test
	public void picksPlaceAndReturnsItsAddressToTheForm() {
		shadowOf(device).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-18.918, -48.277));
		MapsActivity maps = openMap(false);
		assertEquals(maps.getString(R.string.current_location), marker(maps).getTitle());
		assertEquals("Rua -18.918 -48.277, Uberlândia", marker(maps).getSnippet());
		// The camera string is the LatLng's text plus the zoom, so the expected value means a
		// target at the last known location and a zoom of 15.
		assertEquals("lat/lng: (-18.918,-48.277) @15.0", map(maps).getCamera());

		update(at(-18.92, -48.28));
		assertEquals("Rua -18.920 -48.280, Uberlândia", marker(maps).getSnippet());
		map(maps).longClick(new LatLng(-18.9, -48.25));
		// After the long press, this update leaves the marker at the pressed point (-18.900,
		// -48.250), so a place the user picks is not overwritten by later fixes.
		update(at(-18.93, -48.29));
		assertEquals("Rua -18.900 -48.250, Uberlândia", marker(maps).getSnippet());
		map(maps).drag(marker(maps), new LatLng(-18.91, -48.26));
		assertEquals("Rua -18.910 -48.260, Uberlândia", marker(maps).getSnippet());

		maps.findViewById(R.id.btn_selecionar).performClick();
		assertTrue(maps.isFinishing());
		assertEquals("Rua -18.910 -48.260, Uberlândia", backToForm(maps));
	}

	@Test
	public void withoutLastLocationTheFirstUpdatePlacesTheMarkerAndCancelReturnsNothing() {
		MapsActivity maps = openMap(false);
		// With no last known location, the screen shows error_access_location and places no
		// marker. Pressing select then does not finish it.
		assertEquals(maps.getString(R.string.error_access_location), ShadowToast.getTextOfLatestToast());
		assertEquals(0, map(maps).getMarkers().size());
		maps.findViewById(R.id.btn_selecionar).performClick();
		assertFalse(maps.isFinishing());
		update(at(-19.747, -47.939));
		assertEquals("Rua -19.747 -47.939, Uberlândia", marker(maps).getSnippet());

		maps.findViewById(R.id.btn_cancelar).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(maps).getResultCode());
		assertEquals("", backToForm(maps));
		screen.pause().stop().destroy();
		// Destroying the screen must remove every location listener it registered.
		assertTrue(shadowOf(device).getLocationUpdateListeners().isEmpty());

		// Clears any last known location left from the first opening, so the second opening again
		// starts without one.
		for (String provider : device.getAllProviders()) shadowOf(device).setLastKnownLocation(provider, null);
		maps = openMap(false);
		update(at(-19.747, -47.939));
		map(maps).drag(marker(maps), new LatLng(-19.75, -47.95));
		// As after a long press, an update that follows a drag leaves the marker where it was
		// dragged.
		update(at(-19.76, -47.96));
		assertEquals("Rua -19.750 -47.950, Uberlândia", marker(maps).getSnippet());
	}

	@Test
	public void noProviderOrFailedGeocodingClosesTheMap() {
		// With location turned off, the screen shows error_access_gps and finishes at once.
		shadowOf(device).setLocationEnabled(false);
		MapsActivity maps = openMap(false);
		assertEquals(maps.getString(R.string.error_access_gps), ShadowToast.getTextOfLatestToast());
		assertTrue(maps.isFinishing());

		shadowOf(device).setLocationEnabled(true);
		shadowOf(device).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-18.918, -48.277));
		maps = openMap(true);
		assertTrue(maps.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(maps).getResultCode());
		// Resetting here means the toast checked after backToForm is the one the form shows for
		// the RESULT_FIRST_USER result, not a toast from the map.
		ShadowToast.reset();
		assertEquals("", backToForm(maps));
		assertEquals(maps.getString(R.string.error_access_location), ShadowToast.getTextOfLatestToast());
	}
}
