package com.baidu.location;
// SKELETON: to be written
import android.content.Context;
public class LocationClient {
	public LocationClient(Context context) { }
	public void registerLocationListener(BDLocationListener listener) { }
	public void setLocOption(LocationClientOption option) { }
	public void start() { }
	public void stop() { }
}
