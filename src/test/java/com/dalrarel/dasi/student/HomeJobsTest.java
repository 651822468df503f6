/*
 * Covers the home tab (DefaultWindow) and the lists opened from it: banners and summary, location
 * and city choice, tutor search, the yuyue list with paging and subject filter, holiday packages,
 * schools (Mingxiao, MingxiaoList) and extracurricular activities. Most tests enter through
 * home(), which sets a Beijing location before the tabs start, then click through to a screen and
 * compare rows built through its adapter. Statics holding search text, package type, tab type,
 * last location and city are reset before each test so one test's choices cannot change the next.
 * Two tests first register a tutor without subjects through HttpUtil to check that the subject
 * dialog still leads to that tutor's profile.
 */
package com.dalrarel.dasi.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeJobsTest extends AppTestBase {
	@Before
	public void reset() {
		yuyue.searchtxt = "";
		jiari.taocanType = "";
		DefaultWindow.dsType = "0";
		DefaultWindow.LocationResult = null;
		LocationApplication.city = "";
	}

	private DefaultWindow home() {
		// The location is set before startTabs, so it is in place when the home tab is created.
		setLocation(39.9834, 116.3162, "北京市", "北京市", "海淀区", "中关村大街");
		startTabs();
		return tab(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> rows(Activity a, int textId) {
		ListView lv = a.findViewById(R.id.listView1);
		List<String> out = new ArrayList<>();
		// A hidden list gives an empty result, since isShown() is checked at each step; only
		// footers are subtracted.
		for (int i = 0; lv.isShown() && i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
		}
		return out;
	}

	private void tapRow(Activity a, int i) {
		ListView lv = a.findViewById(R.id.listView1);
		// Passes the built row view as the clicked view, so item listeners that read the view get
		// a real one.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		settle();
	}

	/** Registers a tutor of 北京大学 in 北京 with no subjects (the last user) and gives his id. */
	private String tutorWithoutSubjects() {
		// The sms call makes the server issue a register code for the phone. lastSmsCode reads it
		// back for Register, which must answer "1".
		HttpUtil.doSubmit(app(), "sms", Map.of("phone", "13900000098", "type", "register"));
		assertEquals("1", HttpUtil.doSubmit(app(), "Register", Map.of("username", "新老师", "password", "123456",
				"phone", "13900000098", "code", server.lastSmsCode("13900000098"), "level", "0", "educational", "北京大学",
				"province", "北京", "city", "北京")));
		List<Map<String, String>> users = server.rows("user");
		// The new tutor is the last row of the user table.
		return users.get(users.size() - 1).get("id");
	}

	/** Presses 确定 in the latest (subject) dialog; gives the tutor id the Xiangxi started then got. */
	private String confirmSubject() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return shadowOf(app()).getNextStartedActivity().getStringExtra("id");
	}

	/** Scrolls listView1 to its last row as a finger does (the load-more list then asks for the next page). */
	private void scrollToEnd(Activity a) {
		LoadMoreListView lv = a.findViewById(R.id.listView1);
		// Selects the last data row (footer excluded), so the list sits at its end before the
		// scroll states are reported.
		lv.setSelection(lv.getCount() - lv.getFooterViewsCount() - 1);
		settle();
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	/** Opens the filter popup (search), checks it lists the subjects of getType and picks one. */
	private void filter(Activity a, String subject) {
		click(a, R.id.search);
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		ListView menu = pop.getContentView().findViewById(R.id.menulist);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++) {
			items.add(((TextView) menu.getAdapter().getView(i, null, menu)).getText().toString());
		}
		// The popup must list these five subjects in this order. The picked item is found by name,
		// and a name not in the list gives position -1.
		assertEquals(Arrays.asList("数学", "语文", "英语", "物理", "化学"), items);
		menu.performItemClick(null, items.indexOf(subject), 0);
		settle();
		assertFalse(pop.isShowing());
	}

	@Test
	public void homeScreen() {
		DefaultWindow home = home();
		Adapter banners = ((Gallery) home.findViewById(R.id.adgallery)).getAdapter();
		List<Object> urls = new ArrayList<>();
		for (int i = 0; i < banners.getCount(); i++) {
			urls.add(banners.getItem(i));
		}
		// Banner items are the server's image URLs on the local test address.
		assertEquals(Arrays.asList("http://127.0.0.1:8765/img/orange.png", "http://127.0.0.1:8765/img/cyan.png",
				"http://127.0.0.1:8765/img/purple.png"), urls);
		// Tutor count from the server, plus the student's counts: 19 orders, 2 awaiting payment, 2
		// awaiting review.
		assertEquals("平台现有家教15位；您共有19个订单，2个待付款，2个待评价。", text(home, R.id.imgtitle));
		// The city shows without the 市 suffix: "北京市" becomes "北京".
		assertEquals("北京", text(home, R.id.dingwei));
	}

	@Test
	public void homeLocatesAgainOnReturn() {
		DefaultWindow home = home();
		// Stopping and restarting the tabs with a new location set in between must update dingwei
		// to 上海.
		tabs.pause().stop();
		setLocation(31.2304, 121.4737, "上海市", "上海市", "黄浦区", "南京东路");
		tabs.restart().resume();
		settle();
		assertEquals("上海", text(home, R.id.dingwei));
	}

	@Test
	public void chooseCity() {
		DefaultWindow home = home();
		click(home, R.id.dingwei);
		SelectArea area = follow();
		assertEquals("北京", text(area, R.id.gpsid));
		// cycs02 picks 上海, which updates home's dingwei and finishes SelectArea.
		click(area, R.id.cycs02);
		assertEquals("上海", text(home, R.id.dingwei));
		assertTrue(area.isFinishing());
	}

	@Test
	public void searchTutors() {
		DefaultWindow home = home();
		// The typed text goes to yuyue as the search. The list shows only tutors of 数学, and
		// yuyue.searchtxt is empty again afterwards, so a later plain visit is unfiltered.
		type(home, R.id.username, "数学");
		click(home, R.id.search);
		yuyue list = follow();
		assertEquals("预约家教", list.getIntent().getStringExtra("classname"));
		assertEquals(Arrays.asList("王芳", "陈刚", "周杰", "郑伟", "许婷"), rows(list, R.id.nickname));
		assertEquals("", yuyue.searchtxt);
	}

	@Test
	public void bookTutorList() {
		click(home(), R.id.yuyue);
		yuyue list = follow();
		assertEquals("预约家教", text(list, R.id.titleName));
		// 12 tutors in all, 10 per page: one scroll brings all 12, and another gives the end toast
		// without new rows.
		assertEquals(10, rows(list, R.id.nickname).size());
		scrollToEnd(list);
		assertEquals(Arrays.asList("王芳", "李强", "赵敏", "陈刚", "刘洋", "孙丽", "周杰", "吴静", "郑伟", "冯雪", "何磊",
				"许婷"), rows(list, R.id.nickname));
		scrollToEnd(list);
		assertEquals("已经到底了~", lastToast());
		assertEquals(12, rows(list, R.id.nickname).size());

		filter(list, "物理");
		// Filtering by 物理 leaves three tutors. Row 0 (id 12) starts Xiangxi at once with the
		// filter's subject.
		assertEquals(Arrays.asList("李强", "周杰", "何磊"), rows(list, R.id.nickname));
		tapRow(list, 0);
		Intent one = shadowOf(app()).getNextStartedActivity();
		assertEquals(Xiangxi.class.getName(), one.getComponent().getClassName());
		assertEquals("12", one.getStringExtra("id"));
		assertEquals("物理", one.getStringExtra("kemu"));

		// Row 1 (id 17) opens a two-item subject chooser, and item 1 there gives 数学.
		tapRow(list, 1);
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView subjects = chooser.getListView();
		assertEquals(2, subjects.getCount());
		subjects.performItemClick(null, 1, 1);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent two = shadowOf(app()).getNextStartedActivity();
		assertEquals(Xiangxi.class.getName(), two.getComponent().getClassName());
		assertEquals("17", two.getStringExtra("id"));
		assertEquals("数学", two.getStringExtra("kemu"));
	}

	@Test
	public void bookTutorWithoutSubjects() {
		String id = tutorWithoutSubjects();
		click(home(), R.id.yuyue);
		yuyue list = follow();
		scrollToEnd(list);
		// The new tutor is the 13th, on the second page, so after one scroll it is row 12. With no
		// subjects a dialog still opens, and confirming it starts the profile with that tutor's
		// id.
		tapRow(list, 12);
		assertEquals(id, confirmSubject());
	}

	@Test
	public void recycledRowsWithoutImage() throws JSONException {
		DefaultWindow home = home();
		click(home, R.id.yuyue);
		// yuyue rows keep their image URL under avatar, the school and activity lists under
		// picurl.
		reuseRowForEmptyUrl(follow(), "avatar");
		click(home, R.id.mingxiao);
		reuseRowForEmptyUrl(follow(), "picurl");
		click(home, R.id.kewai);
		reuseRowForEmptyUrl(follow(), "picurl");
	}

	/** The list reuses row 0's view (image loaded) for row 1, whose image url is empty: no image of row 0 stays. */
	private void reuseRowForEmptyUrl(Activity a, String key) throws JSONException {
		ListView lv = a.findViewById(R.id.listView1);
		View row = lv.getAdapter().getView(0, null, lv);
		settle();
		((JSONObject) lv.getAdapter().getItem(1)).put(key, "");
		// All three lists show the image in a view with id avatar, whatever the key.
		ImageView image = lv.getAdapter().getView(1, row, lv).findViewById(R.id.avatar);
		settle();
		assertEquals(R.drawable.ic_empty, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void holidayPackages() {
		click(home(), R.id.jiari);
		jiari packages = follow();
		assertEquals(Arrays.asList("寒假辅导", "暑期辅导", "周末辅导"), rows(packages, R.id.textView1));
		// Tapping 暑期辅导 sets both statics (dsType 1) and opens yuyue titled with the package,
		// listing that package's four tutors.
		tapRow(packages, 1);
		assertEquals("暑期辅导", jiari.taocanType);
		assertEquals("1", DefaultWindow.dsType);
		yuyue list = follow();
		assertEquals("暑期辅导", list.getIntent().getStringExtra("classname"));
		assertEquals(Arrays.asList("王芳", "李强", "刘洋", "冯雪"), rows(list, R.id.nickname));
	}

	@Test
	public void schools() {
		click(home(), R.id.mingxiao);
		Mingxiao schools = follow();
		// 12 schools, 10 per page, the last being 浙江大学.
		assertEquals(10, rows(schools, R.id.nn).size());
		scrollToEnd(schools);
		assertEquals(12, rows(schools, R.id.nn).size());
		assertEquals("浙江大学", rows(schools, R.id.nn).get(11));
		scrollToEnd(schools);
		assertEquals("已经到底了~", lastToast());

		// search is clicked once before typing and once after. The second click gives the four
		// schools whose names start with 北京.
		click(schools, R.id.search);
		type(schools, R.id.searchinfo, "北京");
		click(schools, R.id.search);
		assertEquals(Arrays.asList("北京大学", "北京师范大学", "北京航空航天大学", "北京理工大学"), rows(schools, R.id.nn));
		// Tapping a school finishes Mingxiao and opens yuyue with the school name as classname,
		// listing its three tutors.
		tapRow(schools, 0);
		assertTrue(schools.isFinishing());
		yuyue list = follow();
		assertEquals("北京大学", list.getIntent().getStringExtra("classname"));
		assertEquals(Arrays.asList("王芳", "周杰", "冯雪"), rows(list, R.id.nickname));
	}

	@Test
	public void tutorsOfClass() {
		// MingxiaoList is launched directly rather than through the tabs, so the user is logged in
		// by hand first.
		loginAs(student().get("id"));
		MingxiaoList list = launch(new Intent(app(), MingxiaoList.class).putExtra("classname", "北京大学"));
		assertEquals("北京大学", text(list, R.id.titleName));
		assertEquals(Arrays.asList("王芳", "周杰", "冯雪"), rows(list, R.id.nickname));
		// The subject filter narrows the same three tutors to the two who teach 英语.
		filter(list, "英语");
		assertEquals(Arrays.asList("王芳", "冯雪"), rows(list, R.id.nickname));
	}

	@Test
	public void tutorsOfClassWithoutSubjects() {
		String id = tutorWithoutSubjects();
		loginAs(student().get("id"));
		MingxiaoList list = launch(new Intent(app(), MingxiaoList.class).putExtra("classname", "北京大学"));
		// The registered tutor is of 北京大学 and comes fourth, after that school's three tutors.
		tapRow(list, 3);
		assertEquals(id, confirmSubject());
	}

	@Test
	public void extracurricular() {
		click(home(), R.id.kewai);
		KewaiList list = follow();
		assertEquals(Arrays.asList("暑期科学夏令营", "英语演讲比赛", "少儿书法班", "数学思维训练营"), rows(list, R.id.nn));
		tapRow(list, 1);
		KewaiInfo info = follow();
		// The WebView is loaded with the content of the activity table's second row, matching the
		// tapped row 1.
		assertEquals(server.rows("activity").get(1).get("content"),
				shadowOf((WebView) info.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data);
	}
}
