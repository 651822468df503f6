/*
 * Exercises the student's own profile tab (personalCenter, tab 1) and the screens it opens:
 * picking, cropping and uploading an avatar, choosing subjects, managing addresses with
 * swipe-to-delete, and changing school and phone. Each change is checked on screen, through the
 * toast shown, and in the server's copy of the student from student(). Some tests stop the server
 * midway to get the failure toast instead. Rows are opened by clicking the parent of their value
 * view, and started intents are taken from the application one at a time.
 */
package com.dalrarel.dasi.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrarel.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileJobsTest extends AppTestBase {

	private personalCenter center() {
		startTabs();
		return tab(1);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void clickRow(Activity a, int idInRow) {
		((View) a.findViewById(idInRow).getParent()).performClick();
		settle();
	}

	private Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so each call gives the next one
		// started. null fails with a message.
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", i);
		return i;
	}

	@Test
	public void myProfile() {
		personalCenter pc = center();
		assertEquals("lilei", text(pc, R.id.nickname));
		assertEquals("北京市第一中学", text(pc, R.id.xuexiaotv));
		assertEquals("北京市海淀区中关村大街1号", text(pc, R.id.dizhitv));
		assertEquals("13800000001", text(pc, R.id.phonetv));
		assertEquals("LV3", text(pc, R.id.level));
		// Level LV3 shows as three child views in hongxin.
		assertEquals(3, ((LinearLayout) pc.findViewById(R.id.hongxin)).getChildCount());
		assertEquals("200", text(pc, R.id.yuetv));
	}

	@Test
	public void changeAvatar() throws Exception {
		personalCenter pc = center();
		click(pc, R.id.avatar);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A cancelled pick returns no data and gives the retry toast.
		shadowOf(pc).receiveResult(pick, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals("请重新选择图片", lastToast());

		click(pc, R.id.avatar);
		pick = nextStarted();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(pc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		settle();
		Intent crop = nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The picked image is passed on unchanged as the data of the crop intent.
		assertEquals(picked, crop.getData());
		// The test writes the cropped file itself, a 40×40 JPEG named small.jpg in external
		// storage, before reporting the crop as OK with an empty intent.
		File out = new File(Environment.getExternalStorageDirectory(), "small.jpg");
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(pc).receiveResult(crop, Activity.RESULT_OK, new Intent());
		settle();
		assertEquals("头像修改成功", lastToast());
		// The stored avatar must be an uploaded image URL on the local server of the form
		// img/up<digits>.jpg; the stored value is the failure message.
		assertTrue(student().get("avatar"), student().get("avatar").matches("http://127\\.0\\.0\\.1:8765/img/up\\d+\\.jpg"));
	}

	@Test
	public void avatarNotSaved() throws Exception {
		personalCenter pc = center();
		File out = new File(Environment.getExternalStorageDirectory(), "small.jpg");
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		click(pc, R.id.avatar);
		shadowOf(pc).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		settle();
		// Stopped after the pick step and before the crop result, so only the upload fails.
		server.stop();
		shadowOf(pc).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent());
		settle();
		assertEquals("头像修改失败", lastToast());
	}

	@Test
	public void changeSubjects() {
		personalCenter pc = center();
		clickRow(pc, R.id.kemu);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		// Six subjects, 语文 first. Confirming with none checked is refused with 不可为空.
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("语文", lv.getAdapter().getItem(0).toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("不可为空", lastToast());

		clickRow(pc, R.id.kemu);
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		lv = d.getListView();
		// Items 3 and 4 are checked and saved as the comma-joined "物理,化学", shown in kemu and
		// stored in interests.
		shadowOf(lv).performItemClick(3);
		shadowOf(lv).performItemClick(4);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("物理,化学", text(pc, R.id.kemu));
		assertEquals("科目修改成功", lastToast());
		assertEquals("物理,化学", student().get("interests"));
	}

	@Test
	public void subjectsNotSaved() {
		personalCenter pc = center();
		clickRow(pc, R.id.kemu);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d.getListView()).performItemClick(3);
		// Stopped after checking an item, so only the save fails.
		server.stop();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("科目修改失败", lastToast());
	}

	@Test
	public void addresses() {
		personalCenter pc = center();
		clickRow(pc, R.id.dizhitv);
		// Built with a controller kept in c, so the test can pause and resume the address screen
		// later.
		ActivityController<dizhiActivity> c = Robolectric.buildActivity(dizhiActivity.class, nextStarted()).setup();
		settle();
		dizhiActivity da = c.get();
		SwipeMenuListView list = (SwipeMenuListView) da.findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());

		click(da, R.id.shiyong);
		Dizhi add = follow();
		assertEquals("添加地址", text(add, R.id.title));
		type(add, R.id.edt_dizhi, "北京市西城区金融街5号");
		click(add, R.id.tijiao);
		assertEquals("地址添加成功!", lastToast());
		assertTrue(add.isFinishing());
		// After a pause and resume, the list holds the added fourth address.
		c.pause().resume();
		settle();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("北京市西城区金融街5号", text(list.getChildAt(3), R.id.nn));

		// swipe row 0 (id 1) left to show its 90 px delete menu, then tap the menu
		View row = list.getChildAt(0);
		// y is row 0's vertical centre. The drag starts 10 px inside the right edge and moves left
		// in ten 24 px steps (240 px), then lifts 250 px from the edge.
		int w = list.getWidth(), y = row.getTop() + row.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
		for (int i = 1; i <= 10; i++) {
			touch(list, MotionEvent.ACTION_MOVE, w - 10 - 24 * i, y);
		}
		touch(list, MotionEvent.ACTION_UP, w - 250, y);
		settle();
		touch(list, MotionEvent.ACTION_DOWN, w - 20, y);
		touch(list, MotionEvent.ACTION_UP, w - 20, y);
		settle();
		// The deleted address is gone from both the list and the server's dizhi table.
		assertEquals(3, list.getAdapter().getCount());
		for (Map<String, String> r : server.rows("dizhi")) {
			assertFalse(r.toString(), "1".equals(r.get("id")));
		}

		// After the deletion, the new address moved from row 3 to row 2. Tapping it sets the
		// student's address and closes the screen.
		list.performItemClick(list.getChildAt(2), 2, 2);
		settle();
		assertEquals("住址设置成功!", lastToast());
		assertEquals("北京市西城区金融街5号", student().get("address"));
		assertTrue(da.isFinishing());
	}

	@Test
	public void setAddressOffline() {
		loginAs("1");
		// Logs in as user 1 and opens the screen directly. With the server stopped, choosing row 0
		// shows the failure toast and the screen stays open.
		dizhiActivity da = launch(new Intent(app(), dizhiActivity.class));
		server.stop();
		ListView list = da.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals("住址设置失败!", lastToast());
		assertFalse(da.isFinishing());
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now. The event is recycled after dispatch because
		// obtain takes it from a shared pool.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void changeSchool() {
		personalCenter pc = center();
		clickRow(pc, R.id.xuexiaotv);
		Dizhi2 s = follow();
		// An empty school is refused. A filled one is saved in educational and closes the screen.
		click(s, R.id.tijiao);
		assertEquals("请输入所在学校", lastToast());
		type(s, R.id.content, "北京市第四中学");
		click(s, R.id.tijiao);
		assertEquals("学校修改成功!", lastToast());
		assertTrue(s.isFinishing());
		assertEquals("北京市第四中学", student().get("educational"));
	}

	@Test
	public void changePhone() {
		personalCenter pc = center();
		clickRow(pc, R.id.phonetv);
		rephoneActivity r = follow();
		assertEquals("13800000001", text(r, R.id.phonetext));
		click(r, R.id.getcode);
		// The code the server issued for the current number.
		String code = server.lastSmsCode("13800000001");
		assertNotNull(code);
		// the code stays good when the screen is left and opened again within the 60 s wait
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(r.isFinishing());
		clickRow(pc, R.id.phonetv);
		r = follow();

		// With a wrong code and a free number, the code check fails.
		type(r, R.id.code, "0000");
		type(r, R.id.editphone, "13911112222");
		click(r, R.id.btn);
		assertEquals("请输入正确的验证码", lastToast());

		// With the right code, a number another user already has is refused.
		type(r, R.id.code, code);
		type(r, R.id.editphone, "13800000002");
		click(r, R.id.btn);
		assertEquals("该号码已存在!", lastToast());

		// A free number succeeds, closes the screen, and updates both the profile tab and the
		// server.
		type(r, R.id.editphone, "13911112222");
		click(r, R.id.btn);
		assertEquals("修改成功", lastToast());
		assertTrue(r.isFinishing());
		assertEquals("13911112222", text(pc, R.id.phonetv));
		assertEquals("13911112222", student().get("phone"));
	}
}
