// Stand-in for the Baidu location SDK (com.baidu.location), written for this project: the real
// SDK is not served from Maven Central. A result built by LocationClient from the device's
// LocationManager and Geocoder.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	/** No position could be found (no provider has a last known location, or no permission). */
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	int locType = TypeCriteriaException;
	double latitude, longitude;
	// null when there is no position; "" for a part the Geocoder did not give
	String province, city, district, street, streetNumber;

	public int getLocType() {
		return locType;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getProvince() {
		return province;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
