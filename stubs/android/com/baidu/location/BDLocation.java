package com.baidu.location;
// SKELETON: to be written
public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	public int getLocType() { return 0; }
	public String getCity() { return null; }
	public String getDistrict() { return null; }
	public String getProvince() { return null; }
	public String getStreet() { return null; }
	public String getStreetNumber() { return null; }
	public double getLongitude() { return 0; }
	public double getLatitude() { return 0; }
}
