package com.dalrarel.dasi.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;

import com.baidu.location.BDLocation;
import com.dalrarel.common.util.MyAdGallery;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class AuthJobsTest extends AppTestBase {
	/**
	 * Toast that the first back press shows on both the login screen and the home tab.
	 */
	private static final String EXIT = "再按一次退出程序";

	/**
	 * Clears the static isExit flags so no test starts with a press already recorded by an earlier
	 * one.
	 */
	@Before
	public void resetExitFlags() throws Exception {
		exitFlag(loginActivity.class, false);
		exitFlag(DefaultWindow.class, false);
	}

	@Test
	public void appStart() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what the app prints while it starts; the finally block puts System.out back
		// even when the launch fails.
		System.setOut(new PrintStream(printed, true));
		Activity login;
		try {
			login = loginScreen();
		} finally {
			System.setOut(out);
		}
		assertTrue(app() instanceof LocationApplication);
		assertNotNull(((LocationApplication) app()).mLocationClient);
		assertTrue(ImageLoader.getInstance().isInited());
		// Only banners with flag "1" count, and the login gallery's adapter must hold exactly that
		// many.
		long banners = server.rows("banner").stream().filter(b -> "1".equals(b.get("flag"))).count();
		Gallery g = (MyAdGallery) login.findViewById(R.id.adgallery);
		assertEquals(banners, g.getAdapter().getCount());
		// Passes only if some captured line is exactly "ok".
		assertTrue("push alias callback ran", printed.toString().lines().anyMatch("ok"::equals));
	}

	@Test
	public void fixWithoutAddress() {
		// a GPS fix the location SDK gives without address data: city and province are null
		((LocationApplication) app()).mMyLocationListener.onReceiveLocation(new BDLocation() {
			@Override
			public int getLocType() {
				return BDLocation.TypeGpsLocation;
			}
		});
		assertEquals("定位中", LocationApplication.city2);
	}

	@Test
	public void logIn() {
		Activity login = loginScreen();
		click(login, R.id.loginbt);
		assertEquals("请输入用户名或手机号", lastToast());
		type(login, R.id.username, "lilei");
		type(login, R.id.pwd, "123");
		click(login, R.id.loginbt);
		assertEquals("请输入正确的密码", lastToast());
		type(login, R.id.pwd, "654321");
		click(login, R.id.loginbt);
		assertEquals("密码错误!", lastToast());
		type(login, R.id.username, "nobody");
		type(login, R.id.pwd, "123456");
		click(login, R.id.loginbt);
		assertEquals("用户不存在!", lastToast());
		// The password field still holds "123456" from the step before, so only the username
		// changes here; the seeded id "1" is then stored as the current user.
		type(login, R.id.username, "lilei");
		click(login, R.id.loginbt);
		assertEquals("1", app().getSharedPreferences("login", Context.MODE_PRIVATE).getString("currentuser", null));
		assertTrue(follow() instanceof TabHostMain);
		assertTrue(login.isFinishing());
	}

	@Test
	public void register() throws Exception {
		Activity login = loginScreen();
		click(login, R.id.zhuce);
		registerActivity reg = follow();
		String phone = "13800000099";
		type(reg, R.id.edt_name, "xiaoming");
		type(reg, R.id.edt_pwd, "abcdef");
		type(reg, R.id.edt_mobile, phone);
		type(reg, R.id.edt_school, "北京市第二中学");
		click(reg, R.id.getcode);
		String code = server.lastSmsCode(phone);
		assertNotNull("no sms register code sent", code);
		click(reg, R.id.dzhuce);
		assertEquals("请选择头像", lastToast());
		Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		// Writes a small 20x20 JPEG to external storage as small.jpg before the image picks.
		try (FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "small.jpg"))) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// Each of the three image buttons starts two activities for a result in turn; each gets
		// RESULT_OK with the same media URI, and settle() lets the second request start before it
		// is taken.
		for (int id : new int[] { R.id.touxiang, R.id.sfzha, R.id.sfzhb }) {
			click(reg, id);
			for (int step = 0; step < 2; step++) {
				IntentForResult sent = shadowOf(reg).getNextStartedActivityForResult();
				assertNotNull(sent);
				Intent data = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
				shadowOf(reg).receiveResult(sent.intent, Activity.RESULT_OK, data);
				settle();
			}
		}
		assertEquals("已上传", ((Button) reg.findViewById(R.id.sfzhb)).getText().toString());
		click(reg, R.id.checkBox1);
		type(reg, R.id.edt_code, "0000");
		click(reg, R.id.dzhuce);
		assertEquals("请输入正确的验证码", lastToast());
		type(reg, R.id.edt_code, code);
		// The right code with a different phone number is still refused, so the code is checked
		// against the phone it was sent to.
		type(reg, R.id.edt_mobile, "13800000098");
		click(reg, R.id.dzhuce);
		assertEquals("the code was sent to another phone", "请输入正确的验证码", lastToast());
		type(reg, R.id.edt_mobile, phone);
		click(reg, R.id.dzhuce);
		assertEquals("注册成功", lastToast());
		assertTrue(reg.isFinishing());
		Map<String, String> u = server.rows("user").stream().filter(r -> phone.equals(r.get("phone"))).findFirst()
				.orElseThrow(() -> new AssertionError("new user not stored"));
		assertEquals("xiaoming", u.get("username"));
		assertEquals("1", u.get("level"));
		assertEquals("abcdef", u.get("password"));
		for (String k : new String[] { "avatar", "sfzha", "sfzhb" }) {
			// Each image field must hold a path under /img/up, which shows the upload reached the
			// server.
			assertTrue(k + " uploaded", u.get(k).contains("/img/up"));
		}
	}

	@Test
	public void codeScreensStopTheirTimerWhenClosed() throws Exception {
		Intent rephone = new Intent(app(), rephoneActivity.class).putExtra("phone", "13800000001");
		List<ActivityController<? extends Activity>> screens = List.of(
				Robolectric.buildActivity(registerActivity.class).setup(),
				Robolectric.buildActivity(rephoneActivity.class, rephone).setup());
		for (ActivityController<? extends Activity> c : screens) {
			// Each screen is closed through pause, stop and destroy, as leaving it would do.
			c.pause().stop().destroy();
		}
		// The short sleep and idle run whatever is already due; the 1200 ms sleep gives a timer
		// still running time to post message 1 again before the check.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1200);
		for (ActivityController<? extends Activity> c : screens) {
			// Reads each screen's private handler field by reflection; the test fails if the field
			// is missing.
			Field f = c.get().getClass().getDeclaredField("handler");
			f.setAccessible(true);
			assertFalse(c.get().getClass().getSimpleName() + " still ticks",
					((Handler) f.get(c.get())).hasMessages(1));
		}
	}

	@Test
	public void userAgreement() {
		Activity login = loginScreen();
		click(login, R.id.zhuce);
		Activity reg = follow();
		click(reg, R.id.xy);
		Activity xy = follow();
		assertTrue(xy instanceof xieyiActivity);
		// The agreement text is the content of message row 36, and the WebView must have been
		// given exactly that data.
		String content = server.rows("message").stream().filter(m -> "36".equals(m.get("id"))).findFirst().get()
				.get("content");
		WebView wv = (WebView) xy.findViewById(R.id.wv);
		assertEquals(content, shadowOf(wv).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void forgotPassword() {
		Activity login = loginScreen();
		click(login, R.id.forget);
		Activity forget = follow();
		assertTrue(forget instanceof forgetActivity);
		type(forget, R.id.phone, "13800000001");
		click(forget, R.id.getcode);
		String code = server.lastSmsCode("13800000001");
		assertNotNull("no sms forget code sent", code);
		// the code stays good when the screen is left and opened again within the 60 s wait
		forget.onBackPressed();
		assertTrue(forget.isFinishing());
		click(login, R.id.forget);
		forget = follow();
		type(forget, R.id.phone, "13800000001");
		type(forget, R.id.code, "0000");
		type(forget, R.id.password, "654321");
		click(forget, R.id.btn);
		assertEquals("请输入正确的验证码", lastToast());
		type(forget, R.id.code, code);
		click(forget, R.id.btn);
		assertEquals("密码已重置,请重新登陆!", lastToast());
		assertTrue(forget.isFinishing());
		// After a reset, the login screen is the next activity started.
		assertEquals(loginActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("654321", server.rows("user").stream().filter(u -> "1".equals(u.get("id"))).findFirst().get()
				.get("password"));
	}

	@Test
	public void leave() throws Exception {
		Activity login = loginScreen();
		back(login);
		assertEquals(EXIT, lastToast());
		// Moving the clock 2 s runs the delayed reset of the exit flag, so the next press counts
		// as a first press and shows the toast again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowToast.reset();
		back(login);
		assertEquals(EXIT, lastToast());
		startTabs();
		ShadowToast.reset();
		// On the tab screen the press goes to the embedded home activity (DefaultWindow).
		back(tabs.get().getLocalActivityManager().getCurrentActivity());
		assertEquals(EXIT, lastToast());
		assertFalse(login.isFinishing());
	}

	private Activity loginScreen() {
		return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	private void back(Activity a) throws Exception {
		// Checks that the flag is clear before pressing, so the press under test is always a first
		// press.
		assertFalse("a second press within 2 s would end the process", exitFlag(a.getClass(), null));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * With set null it only reads the static flag; otherwise it writes the flag, then returns what
	 * it now holds.
	 */
	private static boolean exitFlag(Class<?> c, Boolean set) throws Exception {
		Field f = c.getDeclaredField("isExit");
		f.setAccessible(true);
		if (set != null) {
			f.setBoolean(null, set);
		}
		return f.getBoolean(null);
	}
}
