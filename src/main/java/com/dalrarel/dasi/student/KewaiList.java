/*
 * Shows the paged list of activities. The first load shows a progress dialog, and a pull-down
 * refresh reloads page 0 without one. Load-more fetches the next page and merges it into data.
 * Every load runs on a worker thread that stores its reply in data or more and signals the
 * main-thread handler. Item clicks index into the merged data to open the detail screen.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.kewaiitemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课外活动列表：分页读取 "getActivity"，下拉刷新、上拉加载更多，点击进入活动详情。
 * Message 0 replaces the list and message 1 appends to it.
 */
@SuppressLint("HandlerLeak")
public class KewaiList extends Activity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMore{
	private kewaiitemAdapter adapter;
	/**
	 * data is the merged list in display order; item clicks look rows up in it by position. more
	 * is only the last page fetched.
	 */
	JSONArray data, more;
	ImageView fanhuibt;
	private LoadMoreListView userlist;
	private SwipeRefreshLayout swip;
	private CustomProgressDialog progDialog;
	/** Pages are zero-based; a refresh resets to 0 and more() advances it. */
	private int page = 0;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kewailist);
		fanhuibt = (ImageView) findViewById(R.id.fanhui);
		fanhuibt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});
		userlist = (LoadMoreListView) findViewById(R.id.listView1);
		userlist.setLoadMoreListen(this);
		swip = (SwipeRefreshLayout) findViewById(R.id.swip_index); // 下拉刷新
		swip.setOnRefreshListener(this);
		// The refresh spinner cycles through these four colours.
		swip.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		MyListener listener = new MyListener();
		userlist.setOnItemClickListener(listener);
		getList();
	}

	/**
	 * Only the first load shows the blocking dialog; a pull-down refresh relies on the spinner.
	 */
	public void getList() {
		showProgressDialog();
		refresh();
	}

	/**
	 * Does not reset page itself. onRefresh sets it to 0 first, and at startup it is still 0 from
	 * its initializer.
	 */
	public void refresh() {
		load(0);
	}

	public void more() {
		// Advanced before load, so the worker thread requests the next page.
		page += 1;
		load(1);
	}

	/** Loads the current page on a worker thread; message what 0 replaces the list, 1 appends. */
	private void load(final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", String.valueOf(page));
				JSONArray rows = HttpUtil.doPost(getApplicationContext(), "getActivity", params);
				if (what == 0) {
					data = rows;
				} else {
					more = rows;
				}
				handler.sendEmptyMessage(what);
			}
		}).start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// With no rows the list is hidden and a toast is shown; there is no placeholder
				// view.
				if (data != null) {
					adapter = new kewaiitemAdapter(getApplicationContext(), data);
					userlist.setAdapter(adapter);
					userlist.setVisibility(View.VISIBLE);
				} else {
					userlist.setVisibility(View.GONE);
					Toast.makeText(KewaiList.this, "暂无课外活动", Toast.LENGTH_SHORT).show();
				}
				// Runs after refreshes too, although only getList showed the dialog.
				if (progDialog != null) {
					progDialog.dismiss();
				}
				break;
			case 1:
				// Clears the list's loading state before the reply is checked.
				userlist.onLoadComplete();
				if (more != null && data != null) {
					try {
						for (int i = 0; i < more.length(); i++) {
							// Appended to data in place, so positions continue. With 10 rows plus
							// a page of 10, tapping position 15 reads the 16th row.
							data.put(more.get(i));
						}
						adapter.more(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(KewaiList.this, "已经到底了~", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	@Override
	public void loadMore() {
		more();
	}

	@Override
	public void onRefresh() {
		// Back to the first page so the reply replaces the list instead of appending to it.
		page = 0;
		refresh();
		// The spinner is stopped right after the worker thread starts, not when the rows arrive.
		if (swip.isShown())
			swip.setRefreshing(false);
	}

	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right2,
				R.anim.slide_left2);
	}

	/** 打开所点活动的详情（KewaiInfo 读取 extra "id"）。 */
	public class MyListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// The position indexes data, which holds the merged rows in the same order as the
				// list.
				JSONObject obj = (JSONObject) data.get(position);
				Intent in = new Intent(KewaiList.this, KewaiInfo.class);
				in.putExtra("id", obj.getString("id"));
				startActivity(in);
				overridePendingTransition(R.anim.slide_right,
						R.anim.slide_left);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
