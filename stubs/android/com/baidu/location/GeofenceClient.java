// Stand-in for the Baidu location SDK (com.baidu.location), written for this project: the real
// SDK is not served from Maven Central. The app only creates a GeofenceClient and never uses it.
package com.baidu.location;

import android.content.Context;

public class GeofenceClient {
	public GeofenceClient(Context context) {
	}
}
