// Stand-in for the Baidu location SDK (com.baidu.location), written for this project: the real
// SDK is not served from Maven Central. Of the options only the scan span changes what
// LocationClient does; the others are kept as given.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private String coorType = "gcj02";
	private int scanSpan = 0;
	private boolean isNeedAddress = false;

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between results while started; below 1000 means a single result. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setIsNeedAddress(boolean isNeed) {
		this.isNeedAddress = isNeed;
	}
}
