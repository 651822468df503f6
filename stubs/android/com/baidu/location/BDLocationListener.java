package com.baidu.location;
// SKELETON: to be written
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
