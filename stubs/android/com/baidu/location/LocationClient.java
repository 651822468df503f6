// Stand-in for the Baidu location SDK (com.baidu.location), written for this project: the real
// SDK is not served from Maven Central. It works from the device's own services:
// LocationManager's last known location (GPS first, then network) and Geocoder for the address.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * While started (start() until stop()) it gives every registered listener a BDLocation on the
 * main thread: once at start, then every scan span (LocationClientOption.setScanSpan, spans under
 * 1000 ms mean once). Each result is worked out on a background thread.
 */
public class LocationClient {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Geocoder geocoder;
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;
	// bumped by start() and stop(), so results of an earlier run are dropped
	private int run = 0;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.geocoder = new Geocoder(this.context, Locale.getDefault());
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		run++;
		request(run);
	}

	public void stop() {
		started = false;
		run++;
		mainHandler.removeCallbacksAndMessages(null);
	}

	private void request(final int myRun) {
		new Thread(new Runnable() {
			public void run() {
				final BDLocation location = locate();
				mainHandler.post(new Runnable() {
					public void run() {
						if (!started || myRun != run) {
							return;
						}
						for (BDLocationListener l : listeners) {
							l.onReceiveLocation(location);
						}
						int span = option.getScanSpan();
						if (span >= 1000) {
							mainHandler.postDelayed(new Runnable() {
								public void run() {
									if (started && myRun == run) {
										request(myRun);
									}
								}
							}, span);
						}
					}
				});
			}
		}, "LocationClient").start();
	}

	/** Runs on the background thread. */
	private BDLocation locate() {
		BDLocation result = new BDLocation();
		Location fix = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (fix != null) {
					result.locType = BDLocation.TypeGpsLocation;
				} else {
					fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (fix != null) {
						result.locType = BDLocation.TypeNetWorkLocation;
					}
				}
			}
		} catch (SecurityException e) {
			fix = null;
		} catch (IllegalArgumentException e) {
			// a provider this device does not have
			fix = null;
		}
		if (fix == null) {
			result.locType = BDLocation.TypeCriteriaException;
			return result;
		}
		result.latitude = fix.getLatitude();
		result.longitude = fix.getLongitude();
		result.province = result.city = result.district = result.street = result.streetNumber = "";
		try {
			if (Geocoder.isPresent()) {
				List<Address> list = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					result.province = text(a.getAdminArea());
					result.city = text(a.getLocality());
					result.district = text(a.getSubLocality());
					result.street = text(a.getThoroughfare());
					result.streetNumber = text(a.getSubThoroughfare());
				}
			}
		} catch (Exception e) {
			// no address: the position is still given, with empty address parts
		}
		return result;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
