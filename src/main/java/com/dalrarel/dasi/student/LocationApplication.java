/*
 * Process-wide setup that runs before any activity. It creates the Baidu location client with
 * `MyLocationListener`, a geofence client and a vibrator, configures the shared `ImageLoader`,
 * starts JPush and registers the device id as the push alias. Each location callback copies the
 * fix into public static fields such as `city`, `dist`, `info`, `province`, `lo` and `la`, which
 * screens like `Dizhi2` read directly. The listener also passes the city to `logMsg`, which shows
 * it in `mLocationResult` if other code has assigned that view.
 */
package com.dalrarel.dasi.student;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Set;

public class LocationApplication extends Application {
	public LocationClient mLocationClient;
	public GeofenceClient mGeofenceClient;
	public MyLocationListener mMyLocationListener;
	public TextView mLocationResult, logMsg, trigger, exit;

	/**
	 * Longitude and latitude of the last accepted fix; both stay 0.0 until one arrives.
	 */
	public static double lo;
	public static double la;
	public Vibrator mVibrator;
	/**
	 * All start empty, so code that concatenates them before a fix gets an empty string and not
	 * "null".
	 */
	public static String city = "", city2 = "", dist = "", info = "",
			province = "";

	@Override
	public void onCreate() {
		super.onCreate();
		/***
		 * 初始化定位sdk
		 */
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		// From here on, every result the client delivers goes to `onReceiveLocation`.
		mLocationClient.registerLocationListener(mMyLocationListener);
		mGeofenceClient = new GeofenceClient(getApplicationContext());
		mVibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		initImageLoader(getApplicationContext());

		JPushInterface.setDebugMode(false); 
		JPushInterface.init(this);

		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The telephony device id is used as the JPush alias; the callback only prints "ok" and
		// ignores the result code.
		String UDID = TelephonyMgr.getDeviceId();
		JPushInterface.setAlias(getApplicationContext(), UDID,
				new TagAliasCallback() {
					public void gotResult(int arg0, String arg1,
							Set<String> arg2) {
						System.out.println("ok");
					}

				});
	}

	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			StringBuffer sb = new StringBuffer(256);
			// Only GPS and network fixes with an address update the static fields. Other results
			// keep the previous values and leave sb empty. The "市" and "省" suffixes are stripped
			// from city and province.
			if (location.getLocType() == BDLocation.TypeGpsLocation
					&& location.getCity() != null && location.getProvince() != null) {
				sb.append(location.getCity());

				// The "市" suffix is stripped here, while `sb` keeps the raw city name; `logMsg`
				// strips it again before display.
				city = location.getCity().replace("市", "");
				dist = location.getDistrict();
				province = location.getProvince().replace("省", "");
				info = location.getStreet() + location.getStreetNumber();
				lo = location.getLongitude();
				la = location.getLatitude();
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation
					&& location.getCity() != null && location.getProvince() != null) {
				sb.append(location.getCity());

				city = location.getCity().replace("市", "");
				dist = location.getDistrict();
				province = location.getProvince().replace("省", "");
				lo = location.getLongitude();
				la = location.getLatitude();
				info = location.getStreet() + location.getStreetNumber();

			}
			// `city2` is updated for every result type, not only the two accepted ones. A null
			// city makes `replace` throw, and `city2` then takes the same placeholder text
			// `logMsg` shows.
			try {
				city2 = location.getCity().replace("市", "");
			} catch (Exception e) {
				city2 = "定位中";
			}
			// `sb` holds the raw city name for a GPS or network fix and is empty otherwise, which
			// selects the placeholder text in `logMsg`.
			logMsg(sb.toString());
		}
	}

	/**
	 * 显示定位结果
	 */
	public void logMsg(String str) {
		Log.d("test", "**********************************");
		Log.d("test", "执行定位");
		Log.d("test", "**********************************");

		// The catch also covers `mLocationResult` being null when no view has been assigned to it,
		// so a callback never crashes the app.
		try {
			if (!str.isEmpty()) {

				mLocationResult.setText(str.replace("市", ""));// 设置定位位置的标识
			} else {
				mLocationResult.setText("定位中");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Image loader threads run at priority 3 (`NORM_PRIORITY` 5 minus 2), below normal threads.
	 * LIFO order loads the most recently requested images first, disk cache files are named by
	 * MD5, and only one size of each image is kept in memory.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
}
