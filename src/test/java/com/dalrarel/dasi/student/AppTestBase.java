package com.dalrarel.dasi.student;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrarel.dasi.student.shadows.ShadowFixedGeocoder;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.ApiServer;

/**
 * Base of the job tests: a fresh stand-in server (seed loaded afresh) on 127.0.0.1:8765 for each test, and the
 * few steps every job test takes. The app's TabActivity/ActivityGroup embedding runs unchanged thanks to the
 * shadows in robolectric.properties (package com.dalrarel.dasi.student.shadows).
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The port of R.string.apiURL. */
	protected static final int PORT = 8765;
	/**
	 * Code that, when on a thread's stack, means the thread is still doing the app's work (image loader pool threads
	 * idling in their queue are not).
	 */
	private static final String[] WORK = { "com.dalrarel.", "com.baidu.location.", "cn.jpush.",
			"com.summerxia.", "com.nostra13.universalimageloader.core.ImageLoaderEngine",
			"com.nostra13.universalimageloader.core.LoadAndDisplayImageTask",
			"com.nostra13.universalimageloader.core.ProcessAndDisplayImageTask" };

	/** The stand-in server of this test (null only in AppStart when it uses a server already running). */
	protected ApiServer server;
	/** The TabHostMain started by startTabs(). */
	protected ActivityController<TabHostMain> tabs;

	@Before
	public void startServer() throws IOException, InterruptedException {
		ShadowFixedGeocoder.setAddress(null);
		// Another test JVM may hold the port for a while: wait for it (up to 2 minutes).
		long deadline = System.currentTimeMillis() + 120_000;
		while (true) {
			try {
				server = ApiServer.start(PORT);
				return;
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw new IOException("port " + PORT + " stays busy (a stand-in server already running?)", e);
				}
				Thread.sleep(250);
			}
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The first seeded student (level 1) of the server: id, username, password, phone, ... */
	protected Map<String, String> student() {
		for (Map<String, String> u : server.rows("user")) {
			if ("1".equals(u.get("level"))) {
				return u;
			}
		}
		throw new AssertionError("no student in the seed");
	}

	/** Logs in as that user the way the login screen leaves it: SharedPreferences "login" / "currentuser". */
	protected void loginAs(String userId) {
		app().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("currentuser", userId).commit();
	}

	/**
	 * Lets the app finish what it started: runs the main looper's due tasks until no thread is running app code
	 * (worker threads doing HTTP, the location stand-in, image loading) and nothing is due on the main looper.
	 * Delayed tasks (e.g. the 2 s back-press reset, banner switching) are not run: the clock does not move; use
	 * shadowOf(Looper.getMainLooper()).idleFor(...) for them. Fails after 10 s, naming the busy threads.
	 */
	protected void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 10_000;
		int quiet = 0;
		while (quiet < 3) {
			main.idle();
			List<String> busy = busyThreads();
			if (busy.isEmpty() && main.isIdle()) {
				quiet++;
			} else {
				quiet = 0;
				if (System.currentTimeMillis() > deadline) {
					fail("settle(): still busy after 10 s: " + (busy.isEmpty() ? "main looper" : busy));
				}
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Threads (other than this one) with app or stand-in code on their stack, not just sleeping. */
	private static List<String> busyThreads() {
		List<String> busy = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			StackTraceElement[] stack = e.getValue();
			if (t == Thread.currentThread() || !t.isAlive() || stack.length == 0) {
				continue;
			}
			if ("java.lang.Thread".equals(stack[0].getClassName()) && "sleep".equals(stack[0].getMethodName())) {
				continue;
			}
			for (StackTraceElement f : stack) {
				if (isWork(f.getClassName())) {
					busy.add(t.getName());
					break;
				}
			}
		}
		return busy;
	}

	private static boolean isWork(String className) {
		for (String p : WORK) {
			if (className.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	/** The text of the latest toast, or null. */
	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types text into the EditText (or any TextView) with that id. */
	protected void type(Activity a, int id, String text) {
		View v = a.findViewById(id);
		assertNotNull(name(id) + " not found in " + a.getClass().getSimpleName(), v);
		((TextView) v).setText(text);
	}

	/** Clicks the view with that id, then settle(). */
	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(name(id) + " not found in " + a.getClass().getSimpleName(), v);
		v.performClick();
		settle();
	}

	/** Starts the activity the intent names as Android would (create, start, resume, visible), then settle(). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		assertNotNull("no intent", intent);
		assertNotNull("intent names no activity: " + intent, intent.getComponent());
		Class<T> cls;
		try {
			cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no class for " + intent, e);
		}
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** launch() of the oldest started activity not yet taken (from any activity, embedded ones too). */
	protected <T extends Activity> T follow() {
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", next);
		return launch(next);
	}

	/**
	 * The main screen after login: logs in the seeded student unless someone is logged in, starts TabHostMain
	 * (tab 0, DefaultWindow, is started with it), settles, and returns it (its controller is {@link #tabs}).
	 */
	protected TabHostMain startTabs() {
		String current = app().getSharedPreferences("login", Context.MODE_PRIVATE).getString("currentuser", null);
		if (current == null || current.isEmpty()) {
			loginAs(student().get("id"));
		}
		tabs = Robolectric.buildActivity(TabHostMain.class).setup();
		settle();
		return tabs.get();
	}

	/**
	 * Selects tab index of the running TabHostMain (0 DefaultWindow, 1 personalCenter, 2 dingdan) by clicking
	 * its indicator, settles, and returns the embedded activity shown.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(int index) {
		assertNotNull("startTabs() first", tabs);
		TabHostMain host = tabs.get();
		host.getTabWidget().getChildTabViewAt(index).performClick();
		settle();
		return (T) host.getLocalActivityManager().getCurrentActivity();
	}

	/** The activity an ActivityGroup (e.g. dingdan) shows now: for dingdan one of Activity1..Activity5. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T current(ActivityGroup group) {
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The device's position: a last known GPS fix at (lat, lon), and that address from every Geocoder
	 * (province = admin area, city = locality, district = sub-locality, street = thoroughfare). The location
	 * stand-in reports it on its next request (LocationClient.start()), so call this before starting the screen.
	 */
	protected void setLocation(double lat, double lon, String province, String city, String district,
			String street) {
		Application app = app();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address a = new Address(Locale.CHINA);
		a.setLatitude(lat);
		a.setLongitude(lon);
		a.setCountryName("中国");
		a.setAdminArea(province);
		a.setLocality(city);
		a.setSubLocality(district);
		a.setThoroughfare(street);
		a.setAddressLine(0, province + city + district + street);
		ShadowFixedGeocoder.setAddress(a);
	}

	private String name(int id) {
		try {
			return "R.id." + app().getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "view 0x" + Integer.toHexString(id);
		}
	}
}
