package com.dalrarel.dasi.student.shadows;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test-side support, not app code. Robolectric's ShadowGeocoder keeps its answer per Geocoder instance, and the
 * location stand-in makes its own Geocoder; this shadow answers every Geocoder with one process-wide address,
 * set by the test ({@link #setAddress}, used by AppTestBase.setLocation). No address: an empty list.
 */
@Implements(Geocoder.class)
public class ShadowFixedGeocoder {
	private static Address address;

	/** The address every Geocoder answers from now on (null: none). */
	public static void setAddress(Address a) {
		address = a;
	}

	@Resetter
	public static void reset() {
		address = null;
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> out = new ArrayList<>();
		if (address != null && maxResults > 0) {
			out.add(address);
		}
		return out;
	}

	@Implementation
	protected void getFromLocation(double latitude, double longitude, int maxResults,
			Geocoder.GeocodeListener listener) {
		listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
	}
}
