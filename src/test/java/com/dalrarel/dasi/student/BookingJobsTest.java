/*
 * Runs the student app's booking paths screen by screen under Robolectric: a tutor's profile and
 * full comment list, placing an order from a time slot, the five order tabs with paging, paying
 * and reviewing. Each test clicks through screens, takes each new screen from follow(), and checks
 * both the widgets and the rows the server object keeps per table (dingdan, shoucang, comment,
 * user). Answers to the app's requests are only applied when settle() runs, so every action whose
 * result a check reads is followed by it. Static fields on the screens survive between tests and
 * are reset before each one.
 */
package com.dalrarel.dasi.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.dingdanxiangxiAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@SuppressWarnings("deprecation")
public class BookingJobsTest extends AppTestBase {
	@Before
	public void resetStatics() {
		// Runs before the static resets below. The location is fixed in Beijing, Haidian, so the
		// tutor list reached from home starts from the same place in every test.
		SysApplication2.getInstance().exit();
		Pingjia.state = "";
		dingdan.flag = "0";
		yuyue.searchtxt = "";
		DefaultWindow.dsType = "0";
		jiari.taocanType = "";
		setLocation(39.9834, 116.3162, "北京市", "北京市", "海淀区", "中关村大街");
	}

	/** Home → 预约 → first Beijing tutor (王芳, id 11, two subjects) → 数学 in the chooser → her profile. */
	private Xiangxi tutor11() {
		click(tab(0), R.id.yuyue);
		yuyue list = follow();
		((ListView) list.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		// This tutor has two subjects, so the tap opens a chooser instead of the profile. No item
		// is clicked before the positive button, so the chooser's preselected subject is the one
		// sent on.
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return follow();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds each data row's view through the adapter instead of reading laid-out children, so
	 * rows scrolled out of sight are included. The list is always listView1; id picks the TextView
	 * inside each row.
	 */
	private static List<String> rows(Activity a, int id) {
		ListView lv = a.findViewById(R.id.listView1);
		List<String> out = new ArrayList<>();
		// getCount includes header and footer views, so both are subtracted. For example, 10
		// orders plus the load-more footer counts 11 and gives 10 rows.
		int n = lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
		for (int i = 0; i < n; i++) {
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** The user drags the load-more list down to its last row. */
	private void scrollToEnd(Activity a) {
		LoadMoreListView lv = a.findViewById(R.id.listView1);
		// A drag reports touch-scroll first and idle last; both states are sent by hand around the
		// scroll steps.
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// Scrolls one list height at a time until the last position is visible, stopping after 30
		// steps so a list that never reaches its end cannot loop forever.
		for (int k = 0; k < 30 && lv.getLastVisiblePosition() < lv.getCount() - 1; k++) {
			lv.scrollListBy(lv.getHeight());
		}
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Runs the next page's answer before the caller counts rows.
		settle();
	}

	private void tapRow(Activity a, int position) {
		((ListView) a.findViewById(R.id.listView1)).performItemClick(null, position, position);
		settle();
	}

	/**
	 * Linear search of a server table by its id column. Every row must have an id, or
	 * get("id").equals throws. A missing id fails the test with the table and id instead of
	 * returning null.
	 */
	private Map<String, String> row(String table, String id) {
		for (Map<String, String> r : server.rows(table)) {
			if (r.get("id").equals(id)) {
				return r;
			}
		}
		throw new AssertionError("no " + table + " " + id);
	}

	@Test
	public void tutorProfile() {
		startTabs();
		Xiangxi x = tutor11();
		// The profile is opened with the tutor's id as a string extra.
		assertEquals("11", x.getIntent().getStringExtra("id"));
		assertEquals("王芳|女|LV5|北京大学|让每个孩子爱上数学", text(x, R.id.nickname) + "|" + text(x, R.id.sex) + "|"
				+ text(x, R.id.level) + "|" + text(x, R.id.dizhitv) + "|" + text(x, R.id.kouhaotv));
		// The profile shows 10 comments; the newest review added in reviewOrder shows first.
		List<String> comments = rows(x, R.id.n2);
		assertEquals(10, comments.size());
		assertEquals("会继续预约", comments.get(0));

		// The tutor starts as a favourite of user 1, so the first tap removes the shoucang row and
		// the second adds one back with xid 1 and jid 11.
		click(x, R.id.sheding);
		assertEquals("取消收藏成功", lastToast());
		assertTrue(server.rows("shoucang").isEmpty());
		click(x, R.id.sheding);
		assertEquals("收藏成功", lastToast());
		assertEquals("1/11", server.rows("shoucang").get(0).get("xid") + "/" + server.rows("shoucang").get(0).get("jid"));

		click(x, R.id.gengduo);
		Gengduo all = follow();
		// Gengduo pages comments 10 at a time: first page 10, one scroll adds the last 5 for 15,
		// and a further scroll adds none and shows the end toast.
		assertEquals(10, rows(all, R.id.n2).size());
		assertEquals("发音标准", rows(all, R.id.n2).get(0));
		scrollToEnd(all);
		assertEquals(15, rows(all, R.id.n2).size());
		assertEquals("讲解很清楚，孩子进步很大", rows(all, R.id.n2).get(14));
		scrollToEnd(all);
		assertEquals("已经到底了~", lastToast());
		assertEquals(15, rows(all, R.id.n2).size());
	}

	@Test
	public void tutorProfileOffline() {
		server.stop();
		// With the server stopped, the profile's load fails at once and shows the network toast;
		// the intent carries the same two extras the list passes.
		launch(new Intent(app(), Xiangxi.class).putExtra("id", "11").putExtra("kemu", "数学"));
		assertEquals("请检查网络是否通畅!", lastToast());
	}

	@Test
	public void placeOrder() {
		TabHostMain host = startTabs();
		Xiangxi x = tutor11();
		click(x, R.id.bianji);
		SelectPicPopupWindow slots = follow();
		ListView lv = slots.findViewById(R.id.listView);
		// Tutor 11 offers three slots. Picking row 1 (14:00) creates draft order 121 with
		// orderstute 8 on the server before the order screen opens.
		assertEquals(3, lv.getAdapter().getCount());
		TextView begin = lv.getAdapter().getView(1, null, lv).findViewById(R.id.n1);
		assertEquals("14:00", begin.getText().toString());
		lv.performItemClick(null, 1, 1);
		settle();
		Map<String, String> draft = row("dingdan", "121");
		assertEquals("1|11|数学|2025-07-05|14:00|16:00|200|8", draft.get("uid") + "|" + draft.get("pid") + "|"
				+ draft.get("kemu") + "|" + draft.get("yuetime") + "|" + draft.get("begintime") + "|"
				+ draft.get("endtime") + "|" + draft.get("jine") + "|" + draft.get("orderstute"));

		DingdanXiangxi order = follow();
		assertEquals("121", order.getIntent().getStringExtra("num"));
		assertEquals("121|2025-07-05|14:00-16:00|200|王芳", text(order, R.id.dbianhao) + "|"
				+ text(order, R.id.yuyueriqi) + "|" + text(order, R.id.yuyueshijian) + "|" + text(order, R.id.jine)
				+ "|" + text(order, R.id.nickname));
		// Submitting moves the order from 8 to 0, switches the tabs to index 2 and finishes both
		// the order and the profile screen.
		click(order, R.id.btn_take_photo);
		assertEquals("订单提交成功", lastToast());
		assertEquals("0", row("dingdan", "121").get("orderstute"));
		assertEquals(2, host.getTabHost().getCurrentTab());
		assertTrue(order.isFinishing() && x.isFinishing());
	}

	@Test
	public void orders() {
		startTabs();
		dingdan orders = tab(2);
		// Each type button on tab 2 shows its own list, reached with current(). First pages list
		// ids newest first; type5 holds 11 orders, 10 on the first page.
		int[] tabs = { R.id.type1, R.id.type2, R.id.type3, R.id.type4, R.id.type5 };
		String[] shown = { "[102, 101]", "[104, 103]", "[106, 105]", "[110, 109]",
				"[119, 118, 117, 116, 115, 114, 113, 112, 111, 108]" };
		for (int i = 0; i < tabs.length; i++) {
			click(orders, tabs[i]);
			assertEquals(shown[i], rows(current(orders), R.id.num).toString());
		}
		// type5 was clicked last, so done is its list. One scroll loads the 11th order, 107, and
		// another gives the end toast.
		Activity done = current(orders);
		scrollToEnd(done);
		assertEquals(11, rows(done, R.id.num).size());
		assertEquals("107", rows(done, R.id.num).get(10));
		scrollToEnd(done);
		assertEquals("已经到底了~", lastToast());

		click(orders, R.id.type1);
		tapRow(current(orders), 0);
		DingdanXiangxi detail = follow();
		// The detail screen gets the order number as num and the tutor id as id: 12 for order 102.
		assertEquals("102/12", detail.getIntent().getStringExtra("num") + "/" + detail.getIntent().getStringExtra("id"));
		assertEquals("102", text(detail, R.id.dbianhao));
	}

	/** A page loaded by scrolling arrives after a pull-to-refresh that found no orders (here: another user). */
	@Test
	public void moreAfterEmptyRefresh() throws InterruptedException {
		startTabs();
		dingdan orders = tab(2);
		click(orders, R.id.type5);
		Activity5 done = current(orders);
		// The load-more answer is awaited until it is queued but not run, so that page is fetched
		// for user 1 before the switch to user 6. The refresh then queues an empty answer, and
		// neither runs until settle(). The empty view must still show after both, so a late page
		// must not hide it.
		int queued = queued();
		done.loadMore();
		awaitQueued(queued + 1);
		loginAs("6");
		done.onRefresh();
		awaitQueued(queued + 2);
		settle();
		assertTrue(done.findViewById(R.id.none).isShown());
	}

	/** Messages waiting on the main looper (workers post their answers there; nothing runs them until settle()). */
	private static int queued() {
		return ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize();
	}

	/** Waits (up to 10 s) until at least n messages wait on the main looper. */
	private static void awaitQueued(int n) throws InterruptedException {
		// Polls every 10 ms. On timeout it returns without failing and the test goes on.
		for (long end = System.currentTimeMillis() + 10_000; queued() < n && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
	}

	@Test
	public void recycledRows() throws JSONException {
		startTabs();
		dingdan orders = tab(2);
		click(orders, R.id.type2);
		// Checks the same recycled-row rule on three adapters: the type2 order list, a
		// dingdanxiangxiAdapter built from that list's first two items, and the Gengduo comment
		// list.
		Adapter ad = ((ListView) current(orders).findViewById(R.id.listView1)).getAdapter();
		View row = reuseRowForEmptyAvatar(ad);
		// The reused view now shows the list's second order, 103, with an empty type text.
		assertEquals("103", ((TextView) row.findViewById(R.id.num)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.type)).getText().toString());
		reuseRowForEmptyAvatar(new dingdanxiangxiAdapter(app(), new JSONArray().put(ad.getItem(0)).put(ad.getItem(1))));
		Gengduo all = launch(new Intent(app(), Gengduo.class).putExtra("id", "11").putExtra("kemu", "数学"));
		reuseRowForEmptyAvatar(((ListView) all.findViewById(R.id.listView1)).getAdapter());
	}

	/** Row 0's view (image loaded) is reused for row 1, whose avatar url is empty: no image of row 0 stays. */
	private View reuseRowForEmptyAvatar(Adapter ad) throws JSONException {
		View row = ad.getView(0, null, null);
		// Lets row 0's image load before its view is reused.
		settle();
		((JSONObject) ad.getItem(1)).put("avatar", "");
		ad.getView(1, row, null);
		settle();
		ImageView image = row.findViewById(R.id.avatar);
		// The drawable left in the view must be the ic_empty resource, not row 0's image.
		assertEquals(R.drawable.ic_empty, shadowOf(image.getDrawable()).getCreatedFromResId());
		return row;
	}

	@Test
	public void payOrder() {
		TabHostMain host = startTabs();
		dingdan orders = tab(2);
		click(orders, R.id.type2);
		tapRow(current(orders), 0);
		zhifu pay = follow();
		// type2 holds unpaid orders. Row 0 is order 104 at 300, above user 1's balance of 200, so
		// payment fails and neither the order state nor the money changes.
		assertEquals("300", text(pay, R.id.srt));
		click(pay, R.id.tixianBt);
		assertEquals("支付失败", lastToast());
		assertEquals("1", row("dingdan", "104").get("orderstute"));
		assertEquals("200", row("user", "1").get("money"));
		// Back returns to the same order list so the next tap reads it.
		pay.onBackPressed();

		tapRow(current(orders), 1);
		pay = follow();
		// Row 1 is order 103 at 160. Paying succeeds, moves orderstute from 1 to 2, leaves 200 −
		// 160 = 40, closes the pay screen and shows tab 2.
		assertEquals("160", text(pay, R.id.srt));
		click(pay, R.id.tixianBt);
		assertEquals("支付成功", lastToast());
		assertEquals("2", row("dingdan", "103").get("orderstute"));
		assertEquals("40", row("user", "1").get("money"));
		assertTrue(pay.isFinishing());
		assertEquals(2, host.getTabHost().getCurrentTab());
	}

	@Test
	public void reviewOrder() {
		startTabs();
		dingdan orders = tab(2);
		click(orders, R.id.type5);
		Activity done = current(orders);
		scrollToEnd(done);
		// Order 107 is row 10 of type5 and only exists in the list after one scroll.
		tapRow(done, 10);
		Pingjia review = follow();
		assertEquals("107/11", review.getIntent().getStringExtra("num") + "/" + review.getIntent().getStringExtra("id"));
		// Submitting with no text is refused, and no comment row is added (still 19).
		click(review, R.id.tijiao);
		assertEquals("请输入评价内容", lastToast());
		assertEquals(19, server.rows("comment").size());

		((RatingBar) review.findViewById(R.id.ratingBar1)).setRating(4);
		type(review, R.id.content, "王老师讲得很透彻");
		click(review, R.id.tijiao);
		assertEquals("评价成功", lastToast());
		Map<String, String> c = row("comment", "20");
		assertEquals("11|1|4|王老师讲得很透彻", c.get("pid") + "|" + c.get("uid") + "|" + c.get("level") + "|" + c.get("liuyan"));
		assertEquals("1", row("dingdan", "107").get("ispinglun"));

		// Opening the tutor's profile again lists the new comment as the first row.
		Xiangxi x = tutor11();
		assertEquals("王老师讲得很透彻", rows(x, R.id.n2).get(0));
	}
}
