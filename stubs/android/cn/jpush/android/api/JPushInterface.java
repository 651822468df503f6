// Stand-in for the JPush push SDK (cn.jpush.android.api), written for this project: no Android
// push client is served from Maven Central. No push service is contacted: init only records the
// call, and setAlias always succeeds.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class JPushInterface {
	private static boolean debug = false;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		if (debug) {
			Log.d("JPush", "init (stand-in)");
		}
	}

	/** Answers through the callback on the main thread: code 0, the alias, no tags. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.gotResult(0, alias, null);
			}
		});
	}
}
