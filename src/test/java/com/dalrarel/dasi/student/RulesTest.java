/*
 * Checks shared building blocks on their own rather than through whole user paths: HttpUtil
 * answers and failures, paging in a load-more list, ActionSheetDialog indexes, SwipeMenuListView
 * menu and row taps, the mobile number rule, and the province/city picker. Widgets are mostly
 * hosted in a bare Activity built by Robolectric. Gestures are sent as raw MotionEvents by drag(),
 * which moves in 20 steps 10 ms apart, so the views get the event sequence a finger would give.
 * tap() is a drag of zero length followed by a second of looper time.
 */
package com.dalrarel.dasi.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalrarel.common.util.ActionSheetDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.StringUtil;
import com.dalrarel.swipemenulistview.SwipeMenuItem;
import com.dalrarel.swipemenulistview.SwipeMenuListView;
import com.summerxia.dateselector.widget.LocationSelectorDialogBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RulesTest extends AppTestBase {

	@Test
	public void httpUtilAnswers() throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("id", "1");
		p.put("cloumn", "signature");
		// The value holds &, = and ? to check they survive the request and come back unchanged.
		p.put("value", "爱学习 & 天天=向上?");
		assertEquals("true", HttpUtil.doSubmit(app(), "setUserInfo", p));
		p.put("cloumn", "address");
		// A null value is sent too and is read back as an empty string.
		p.put("value", null);
		assertEquals("true", HttpUtil.doSubmit(app(), "setUserInfo", p));
		p.clear();
		p.put("id", "1");
		JSONObject me = HttpUtil.doPost(app(), "getUserInfo", p).getJSONObject(0);
		assertEquals("爱学习 & 天天=向上?", me.getString("signature"));
		assertEquals("", me.getString("address"));
		p.put("id", "999");
		// An unknown id gives "[]" from doSubmit but null from doPost. An unknown method gives
		// null from both.
		assertEquals("[]", HttpUtil.doSubmit(app(), "getUserInfo", p));
		assertNull(HttpUtil.doPost(app(), "getUserInfo", p));
		assertNull(HttpUtil.doPost(app(), "noSuchMethod"));
		assertNull(HttpUtil.doSubmit(app(), "noSuchMethod", p));
		server.stop();
		server = null;
		// With the server stopped, both calls return null rather than throwing.
		assertNull(HttpUtil.doPost(app(), "getBanner"));
		assertNull(HttpUtil.doSubmit(app(), "getBanner", null));
	}

	@Test
	public void loadMorePagesToTheEnd() throws Exception {
		Mingxiao m = launch(new Intent(app(), Mingxiao.class));
		ListView list = m.findViewById(R.id.listView1);
		assertEquals(10, rows(list));
		// Two upward drags reach the last rows. The page they load adds 2 for 12 in total, with no
		// toast yet; a further drag gives the end toast and no rows.
		scrollUp(list);
		scrollUp(list);
		settle();
		assertEquals(12, rows(list));
		assertNull(lastToast());
		scrollUp(list);
		settle();
		assertEquals("已经到底了~", lastToast());
		assertEquals(12, rows(list));
	}

	@Test
	public void actionSheetCountsFromOne() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> got = new ArrayList<>();
		ActionSheetDialog sheet = new ActionSheetDialog(a).builder().setTitle("选择");
		for (String s : new String[] { "拍照", "相册", "删除" }) {
			// got::add records the index each item passes to its listener.
			sheet.addSheetItem(s, ActionSheetDialog.SheetItemColor.Blue, got::add);
		}
		sheet.show();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("选择", ((TextView) d.findViewById(R.id.txt_title)).getText().toString());
		TextView second = (TextView) ((LinearLayout) d.findViewById(R.id.lLayout_content)).getChildAt(1);
		assertEquals("相册", second.getText().toString());
		second.performClick();
		// The second item reports 2, so indexes start at 1, and the sheet closes after the click.
		assertEquals(List.of(2), got);
		assertFalse(d.isShowing());
		sheet.show();
		// Cancel closes the sheet without calling any item listener.
		d.findViewById(R.id.txt_cancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(List.of(2), got);
	}

	@Test
	public void swipeMenuReportsRowAndItem() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeMenuListView list = new SwipeMenuListView(a, null);
		List<String> got = new ArrayList<>();
		// Each row gets two 100 px items, so a fully open menu is 200 px wide.
		list.setMenuCreator(menu -> {
			for (int i = 0; i < 2; i++) {
				SwipeMenuItem item = new SwipeMenuItem(a);
				item.setWidth(100);
				menu.addMenuItem(item);
			}
		});
		// Records position/menu index/item count for a menu tap, and rowN for a row tap.
		list.setOnMenuItemClickListener((pos, menu, index) -> got.add(pos + "/" + index + "/" + menu.getMenuItems().size()));
		list.setOnItemClickListener((parent, view, pos, id) -> got.add("row" + pos));
		list.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new String[] { "甲", "乙", "丙" }));
		a.setContentView(list);
		settle();
		int w = list.getWidth();
		swipeLeft(list, 1);
		// 50 px inside the right edge lies in the rightmost 100 px, item index 1 of row 1's open
		// menu: "1/1/2".
		tap(list, w - 50, mid(list, 1));
		assertEquals(List.of("1/1/2"), got);
		swipeLeft(list, 1);
		// After a second swipe, row 1 is scrolled by the full 200 px. A tap on row 0 closes it and
		// records nothing; only the next tap, on row 2, counts as a row click.
		assertEquals(200, list.getChildAt(1).getScrollX());
		tap(list, w / 2, mid(list, 0));
		assertEquals(0, list.getChildAt(1).getScrollX());
		tap(list, w / 2, mid(list, 2));
		assertEquals(List.of("1/1/2", "row2"), got);
	}

	@Test
	public void mobileNumberRule() {
		// Accepted: 11 digits starting with 1, second digit 3, 5 or 9. Rejected: 12 or 10 digits,
		// second digit 2, a letter, empty, and null.
		for (String ok : new String[] { "13800000001", "15912345678", "19900000000" }) {
			assertTrue(ok, StringUtil.isMobileNO(ok));
		}
		for (String bad : new String[] { "138000000011", "1380000000", "12800000001", "1380000000a", "", null }) {
			assertFalse(bad, StringUtil.isMobileNO(bad));
		}
	}

	@Test
	public void provinceSelectorRefillsCities() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> got = new ArrayList<>();
		LocationSelectorDialogBuilder b = LocationSelectorDialogBuilder.getInstance_2(a);
		b.setOnSaveLocationLister((both, city, province) -> got.add(both));
		b.show();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker prov = d.findViewById(R.id.wv_province), city = d.findViewById(R.id.wv_city);
		// The increment button is looked up by its framework id name, since that id is not public.
		int inc = Resources.getSystem().getIdentifier("increment", "id", "android");
		// 18 increments from the starting province must land on 广东.
		for (int i = 0; i < 18; i++) {
			prov.findViewById(inc).performClick();
		}
		assertEquals("广东", prov.getDisplayedValues()[prov.getValue()]);
		String[] gd = a.getResources().getStringArray(R.array.guangdong_province_item);
		// Changing the province refills the city picker from guangdong_province_item and resets it
		// to the first city.
		assertEquals(gd[0], city.getDisplayedValues()[city.getValue()]);
		city.findViewById(inc).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// One city step gives the second city. The listener gets province and city joined by a
		// space.
		assertEquals(List.of("广东 " + gd[1]), got);
	}

	private static int rows(ListView l) {
		// Data rows only, with the load-more footer excluded.
		return l.getCount() - l.getFooterViewsCount();
	}

	private void scrollUp(ListView l) {
		// Drags from 10 px above the bottom to y = -2000, far past the top, so each call scrolls
		// the list well up.
		drag(l, l.getWidth() / 2, l.getHeight() - 10, l.getWidth() / 2, -2000);
	}

	private void swipeLeft(ListView l, int row) {
		// A 260 px swipe along the row's centre, from 20 px to 280 px inside the right edge, wider
		// than the 200 px menu.
		drag(l, l.getWidth() - 20, mid(l, row), l.getWidth() - 280, mid(l, row));
	}

	private void tap(ListView l, int x, int y) {
		drag(l, x, y, x, y);
		// A second of looper time lets delayed work from the touch run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static int mid(ListView l, int row) {
		// Children are indexed from the first visible position, so the row is converted first.
		View v = l.getChildAt(row - l.getFirstVisiblePosition());
		return (v.getTop() + v.getBottom()) / 2;
	}

	private void drag(View v, float x0, float y0, float x1, float y1) {
		// All events share down time t. Moves are 10 ms apart, and the up comes 210 ms after the
		// down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 20; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
