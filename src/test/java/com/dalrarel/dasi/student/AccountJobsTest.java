/*
 * Robolectric tests that drive the account screens against the test server: withdrawal, recharge,
 * the settings pages, the slogan and tutor sign-up. Each test works the views through the
 * AppTestBase helpers, then checks the toast, the on-screen text and what the server holds through
 * server.rows and student(). The offline variants stop the server before or during the flow and
 * check which errors appear and which checks still run.
 */
package com.dalrarel.dasi.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.version.DownLoadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@SuppressWarnings("deprecation")
public class AccountJobsTest extends AppTestBase {

	/**
	 * Starts the tab screens and returns the tab at index 1, typed as the personal center.
	 */
	private personalCenter center() {
		startTabs();
		return tab(1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks row i, counting from 0, inside the lLayout_content container of the newest dialog.
	 */
	private static void pickRow(int i) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(i).performClick();
	}

	/**
	 * The 200 balance shown in the center is carried into the withdrawal screen, and the bank list
	 * must offer 5 rows.
	 */
	@Test
	public void withdraw() {
		personalCenter pc = center();
		assertEquals("200", text(pc, R.id.yuetv));
		click(pc, R.id.tixian);
		tixian t = follow();
		assertEquals("200", text(t, R.id.jine));
		click(t, R.id.yhxz);
		assertEquals(5, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildCount());
		pickRow(1);
		assertEquals("中国建设银行", text(t, R.id.yinhang));
		type(t, R.id.kahao, "6217000010001234567");
		type(t, R.id.name, "李雷");
		type(t, R.id.jineet, "300");
		click(t, R.id.tixianBt);
		// 300 is more than the 200 balance, so it is refused before any password prompt.
		assertEquals("账户余额不足", lastToast());
		type(t, R.id.jineet, "50");
		// The withdrawal password is changed on the server to 314159, so the old 123456 must now
		// fail.
		Map<String, String> repass = Map.of("id", "1", "oldpass", "123456", "newpass", "314159");
		assertEquals("true", HttpUtil.doSubmit(app(), "repass", repass));
		// Each try opens the password dialog, types into its EditText, confirms and lets the
		// background work finish through settle before reading the toast; only the correct second
		// password closes the screen.
		String[][] tries = { { "123456", "提现密码错误" }, { "314159", "提现申请成功，管理员会尽快审核。" } };
		for (String[] pwd : tries) {
			click(t, R.id.tixianBt);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(pwd[0]);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			assertEquals(pwd[1], lastToast());
		}
		assertTrue(t.isFinishing());
		// 200 - 50 leaves 150, and the first tixian row holds the amount, bank, card number and
		// name.
		assertEquals("150", student().get("money"));
		Map<String, String> w = server.rows("tixian").get(0);
		assertEquals("50 中国建设银行 6217000010001234567 李雷", w.get("money") + " " + w.get("bank") + " "
				+ w.get("banknum") + " " + w.get("banktruename"));
	}

	/**
	 * With the server down the screen still opens from its extras alone.
	 */
	@Test
	public void withdrawOfflineNoAmount() {
		loginAs("1");
		server.stop();
		tixian t = launch(new Intent(app(), tixian.class).putExtra("yue", "200").putExtra("edu", 10f));
		click(t, R.id.yhxz);
		// "." is non-empty text that holds no amount, and it must be reported as an empty amount.
		type(t, R.id.jineet, ".");
		click(t, R.id.tixianBt);
		assertEquals("提现金额不可为空", lastToast());
	}

	/**
	 * An empty amount is refused first, then 50 is submitted by 微信.
	 */
	@Test
	public void recharge() {
		personalCenter pc = center();
		click(pc, R.id.chongzhi);
		Chongzhi c = follow();
		click(c, R.id.tixianBt);
		assertEquals("充值金额不可为空", lastToast());
		type(c, R.id.jineet, "50");
		click(c, R.id.weixin);
		click(c, R.id.tixianBt);
		// The payment stays unpaid, so the balance remains 200 and the payment row records the
		// result unpaid.
		assertEquals("充值未完成：未支付", lastToast());
		assertEquals("200", student().get("money"));
		Map<String, String> p = server.rows("payment").get(0);
		assertEquals("1 50 微信 unpaid", p.get("uid") + " " + p.get("amount") + " " + p.get("method") + " "
				+ p.get("result"));
	}

	/**
	 * External storage is marked mounted before the screens run, so the external cache directory
	 * and the download target are usable.
	 */
	@Test
	public void settings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		personalCenter pc = center();
		// A 5000-byte file in the cache keeps the shown size above zero before it is cleared.
		Files.write(new File(app().getCacheDir(), "old.bin").toPath(), new byte[5000]);
		click(pc, R.id.sheding);
		AboutUs about = follow();
		assertEquals("v1.0", text(about, R.id.versiontext));
		long size = 0;
		for (File dir : new File[] { app().getCacheDir(), app().getExternalCacheDir() }) {
			size += Files.walk(dir.toPath()).filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
		}
		// The expected text walks both cache directories, sums the regular files and formats the
		// sum with DownLoadManager.formatFileSize, and after 清理 it must read 0B.
		assertEquals(DownLoadManager.formatFileSize(size), text(about, R.id.cacheData));
		click(about, R.id.qingli);
		assertEquals("0B", text(about, R.id.cacheData));

		// The update dialog mentions 1.1; confirming downloads updata.apk to external storage, the
		// progress dialog must end at the file's length and be closed, and the next activity
		// started carries that file's Uri.
		click(about, R.id.xitong);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(update).getMessage().toString().contains("1.1"));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");
		assertTrue(apk.length() > 0 && pd.getProgress() == apk.length() && !pd.isShowing());
		assertEquals(Uri.fromFile(apk), shadowOf(app()).getNextStartedActivity().getData());

		click(about, R.id.xiugai);
		repassActivity re = follow();
		// A wrong old password is refused and the right one changes it, so the stored password
		// ends as 654321.
		String[][] olds = { { "000000", "原密码错误" }, { "123456", "修改成功!" } };
		for (String[] old : olds) {
			type(re, R.id.oldpass, old[0]);
			type(re, R.id.password, "654321");
			type(re, R.id.repass, "654321");
			click(re, R.id.btn);
			assertEquals(old[1], lastToast());
		}
		assertEquals("654321", student().get("password"));

		click(about, R.id.yijian);
		OpinionActivity op = follow();
		type(op, R.id.content, "希望增加更多老师");
		click(op, R.id.tijiao);
		assertEquals("感谢您的反馈", lastToast());
		assertEquals("希望增加更多老师", server.rows("opinion").get(0).get("content"));

		// The about page loads its HTML through loadDataWithBaseURL, and only the presence of 关于我们
		// is checked.
		click(about, R.id.guanyu);
		guanyuActivity gy = follow();
		WebView wv = gy.findViewById(R.id.wv);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("关于我们"));
	}

	/**
	 * The text is typed before the server stops, so only the submit fails and the screen stays
	 * open.
	 */
	@Test
	public void opinionNotSent() {
		OpinionActivity op = launch(new Intent(app(), OpinionActivity.class));
		type(op, R.id.content, "希望增加更多老师");
		server.stop();
		click(op, R.id.tijiao);
		assertEquals("反馈提交失败,请检查网络是否通畅!", lastToast());
		assertFalse(op.isFinishing());
	}

	/**
	 * An empty submit is refused; a saved slogan becomes the student's signature and closes the
	 * screen.
	 */
	@Test
	public void slogan() {
		center();
		kouhaoActivity k = launch(new Intent(app(), kouhaoActivity.class));
		click(k, R.id.tijiao);
		assertEquals("请输入辅导口号", lastToast());
		type(k, R.id.content, "用心辅导每一位学生");
		click(k, R.id.tijiao);
		assertEquals("辅导口号设置成功!", lastToast());
		assertTrue(k.isFinishing());
		assertEquals("用心辅导每一位学生", student().get("signature"));
	}

	/**
	 * A 40x30 JPEG is written to external storage to serve as the picked image for every upload.
	 */
	@Test
	public void tutorSignUp() throws Exception {
		File img = new File(Environment.getExternalStorageDirectory(), "card.jpg");
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(img)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// the sign-up's first screen has had an SMS code sent to the phone, and hands it on
		assertEquals("true", HttpUtil.doSubmit(app(), "sms", Map.of("phone", "13900000099", "type", "register")));
		Intent in = new Intent(app(), register2Activity.class).putExtra("username", "张老师")
				.putExtra("pwd", "abc123").putExtra("phone", "13900000099").putExtra("avatar", "")
				.putExtra("picurl", register2Activity.imgToBase64(bmp)).putExtra("sex", "女")
				.putExtra("code", server.lastSmsCode("13900000099"));
		register2Activity r = launch(in);
		click(r, R.id.tijiao);
		assertEquals("请选择学校", lastToast());

		// School row 1 is chosen, subjects are tapped as item 1 then item 0, and the address
		// dialog is confirmed at its starting wheels; the expected text fixes the order in which
		// the screen joins the subjects.
		click(r, R.id.edt_school);
		pickRow(1);
		click(r, R.id.shanchang);
		AlertDialog subjects = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(subjects).clickOnItem(1);
		shadowOf(subjects).clickOnItem(0);
		subjects.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(r, R.id.edt_dizhi);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("清华大学 数学,语文 北京 东城区",
				text(r, R.id.edt_school) + " " + text(r, R.id.shanchang) + " " + text(r, R.id.edt_dizhi));

		// Each of the four upload buttons goes pick then crop: the crop must ask for the camera
		// crop action, a 440x440 JPEG is written to the Uri in its output extra, and the button
		// then reads 已上传.
		int[] buttons = { R.id.sfzha, R.id.sfzhb, R.id.xueshenga, R.id.xueshengb };
		for (int b : buttons) {
			click(r, b);
			ShadowActivity sr = shadowOf(r);
			sr.receiveResult(sr.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(img)));
			Intent crop = sr.getNextStartedActivityForResult().intent;
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
				Bitmap.createBitmap(440, 440, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			sr.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", "cropped"));
			assertEquals("已上传", text(r, b));
		}
		// The picked file must still be 40 px wide, so the crop result is written elsewhere and
		// the source is left as it was.
		assertEquals(40, BitmapFactory.decodeFile(img.getPath()).getWidth());
		click(r, R.id.tijiao);
		assertEquals("注册成功", lastToast());
		// Success opens the login screen. The newest user row holds level 0 and the entered
		// fields, and every image field points at the test server's /img/up path on PORT.
		assertEquals(loginActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		List<Map<String, String>> users = server.rows("user");
		Map<String, String> u = users.get(users.size() - 1);
		assertEquals("张老师", u.get("username"));
		assertEquals("0 abc123 13900000099 女 清华大学 数学,语文 北京 东城区",
				u.get("level") + " " + u.get("password") + " " + u.get("phone") + " " + u.get("sex") + " "
						+ u.get("educational") + " " + u.get("interests") + " " + u.get("province") + " "
						+ u.get("city"));
		for (String k : new String[] { "avatar", "sfzha", "sfzhb", "studenta", "studentb" }) {
			assertTrue(k, u.get(k).startsWith("http://127.0.0.1:" + PORT + "/img/up"));
		}
	}

	/**
	 * Offline, the network error shows at launch, and a school tap followed by submit still stops
	 * at 请选择学校.
	 */
	@Test
	public void tutorSignUpOffline() {
		server.stop();
		register2Activity r = launch(new Intent(app(), register2Activity.class).putExtra("avatar", ""));
		assertEquals("请检查网络是否通畅!", lastToast());
		click(r, R.id.edt_school);
		click(r, R.id.tijiao);
		assertEquals("请选择学校", lastToast());
	}
}
