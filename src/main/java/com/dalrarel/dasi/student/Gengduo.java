/*
 * Lists the comments on one tutor, a page at a time. onCreate calls getList, which resets page to
 * 0 and loads with what 0. Scrolling to the end makes the list call loadMore, which advances page
 * and loads with what 1. The worker thread stores its reply in data or more, and the handler
 * either rebuilds the adapter from data or appends more onto data.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.pinglunitemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 全部评价：the comments on the tutor named by the "id" extra, from "getCommentInfo" with the same
 * parameters Xiangxi sends (pid, kemu, page), one page at a time with load-more.
 */
@SuppressLint("HandlerLeak")
public class Gengduo extends Activity implements LoadMoreListView.OnLoadMore {
	private pinglunitemAdapter adapter;
	/**
	 * data holds every row shown so far and grows with each appended page. more holds only the
	 * page fetched last.
	 */
	JSONArray data, more;
	ImageView fanhuibt;
	private TextView none;
	private LoadMoreListView userlist;
	private CustomProgressDialog progDialog;
	/**
	 * Zero-based. It is read by the worker thread when the request is built, so it must be set
	 * before load starts the thread.
	 */
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gengduo);
		fanhuibt = (ImageView) findViewById(R.id.fanhui);
		fanhuibt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});
		none = (TextView) findViewById(R.id.none);
		userlist = (LoadMoreListView) findViewById(R.id.listView1);
		userlist.setLoadMoreListen(this);
		getList();
	}

	public void getList() {
		showProgressDialog();
		// Reset so that a full reload starts again from the first page.
		page = 0;
		load(0);
	}

	public void more() {
		// Advanced before load, so the request asks for the next page. After two load-mores the
		// page sent is "2".
		page++;
		load(1);
	}

	/** Loads the current page on a worker thread; message what 0 replaces the list, 1 appends. */
	private void load(final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				// Both values come from the intent that started this screen, so every page is for
				// the same tutor and subject.
				map.put("pid", getIntent().getStringExtra("id"));
				map.put("kemu", getIntent().getStringExtra("kemu"));
				map.put("page", String.valueOf(page));
				JSONArray rows = HttpUtil.doPost(getApplicationContext(), "getCommentInfo", map);
				if (what == 0) {
					data = rows;
				} else {
					more = rows;
				}
				handler.sendEmptyMessage(what);
			}
		}).start();
	}

	/** Message 0 replaces the list, 1 appends a page (null means the end). */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A null first page hides the list and shows the "none" text instead.
				if (data != null) {
					adapter = new pinglunitemAdapter(getApplicationContext(), data);
					userlist.setAdapter(adapter);
					userlist.setVisibility(View.VISIBLE);
					none.setVisibility(View.GONE);
				} else {
					userlist.setVisibility(View.GONE);
					none.setVisibility(View.VISIBLE);
				}
				if (progDialog != null) {
					progDialog.dismiss();
				}
				break;
			case 1:
				// Called before the result is checked, so the list's loading state is cleared even
				// when the end has been reached.
				userlist.onLoadComplete();
				if (more != null && data != null) {
					try {
						for (int i = 0; i < more.length(); i++) {
							// Rows are appended to data in place. With 10 rows shown and a page of
							// 10, the adapter gets all 20.
							data.put(more.get(i));
						}
						adapter.more(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(Gengduo.this, "已经到底了~", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void loadMore() {
		more();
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
}
