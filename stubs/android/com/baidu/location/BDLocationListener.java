// Stand-in for the Baidu location SDK (com.baidu.location), written for this project: the real
// SDK is not served from Maven Central. See LocationClient.
package com.baidu.location;

/** Receives each location result, on the main thread. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
