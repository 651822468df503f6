/*
 * Subclasses supply a layout, the flag sent to getDingdan and the Intent a tapped row starts.
 * load() runs getDingdan on a worker thread with uid, flag and page, and stores the rows in data
 * for message 0 or in more for message 1. On the main thread the handler then either builds a new
 * adapter or appends to data. getList and onRefresh set page back to 0 and more() increases it, so
 * each load-more asks for the page after the last one requested.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.LoadMoreListView;
import com.dalrarel.dasi.adapter.dingdan2itemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order-state tab of dingdan, built like Activity5: the orders of one getDingdan flag, paged, with
 * pull-to-refresh and load-more. Each subclass names its layout, its flag and the screen a row opens.
 */
public abstract class DingdanTab extends Activity implements SwipeRefreshLayout.OnRefreshListener,LoadMoreListView.OnLoadMore{
	/**
	 * The zero-based page index sent with every request.
	 */
	private int page = 0;
	private JSONArray more;
	private LoadMoreListView userlist;
	private dingdan2itemAdapter adapter;
	private JSONArray data;
	private CustomProgressDialog progDialog = null;
	private TextView none;
	private SwipeRefreshLayout swip;
	/**
	 * Because the field is static, all tab instances share it: a first back press in one tab arms
	 * the exit for a second press in any tab within 2 s.
	 */
	private static boolean isExit = false;

	protected abstract int layout();

	/** The getDingdan flag of this tab's orders. */
	protected abstract String flag();

	/** The screen a tapped row opens. */
	protected abstract Intent rowIntent(JSONObject obj) throws JSONException;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// data is null both when the request failed and when there were no rows; either
				// way the list is hidden and the none label is shown.
				if(data != null){
					adapter = new dingdan2itemAdapter(getApplicationContext(), data);
					userlist.setAdapter(adapter);
					userlist.setVisibility(View.VISIBLE);
					none.setVisibility(View.GONE);
				}else{
					userlist.setVisibility(View.GONE);
					none.setVisibility(View.VISIBLE);
				}
				if(progDialog != null){
					progDialog.dismiss();
				}
				break;
			case 1:
				// Called first, so the footer hides and loadMore can fire again even when no rows
				// arrive.
				userlist.onLoadComplete();
				if(more != null && data != null){
					try {
						for(int i=0;i<more.length();i++){
							// Each new row is appended to data, and then the whole array is passed
							// to adapter.more.
							data.put(more.get(i));
						}
						adapter.more(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(more == null){
					Toast.makeText(DingdanTab.this, "已经到底了~", Toast.LENGTH_SHORT).show();
				}
				break;
			case 9:
				// Arrives 2 s after the first back press and disarms the exit.
				isExit = false;
				break;
			default:
				break;
			}
		};
	};

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout());
		userlist = (LoadMoreListView) findViewById(R.id.listView1);
		userlist.setLoadMoreListen(this);
		swip = (SwipeRefreshLayout) findViewById(R.id.swip_index);
		swip.setOnRefreshListener(this);
		swip.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		none = (TextView) findViewById(R.id.none);
		userlist.setOnItemClickListener(new MyListener());
		getList();
	}

	/** Loads the current page on a worker thread; the answer goes to message what (0 the list, 1 more rows). */
	private void load(final int what) {
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
				Map<String, String> params = new HashMap<String, String>();
				// An empty uid is sent when no user is stored.
				params.put("uid", settings.getString("currentuser", ""));
				params.put("flag", flag());
				params.put("page", String.valueOf(page));
				JSONArray rows = HttpUtil.doPost(getApplicationContext(), "getDingdan", params);
				// The what argument picks both the field that is written and the message that is
				// sent, and the field is set before the message.
				if (what == 0) {
					data = rows;
				} else {
					more = rows;
				}
				handler.sendEmptyMessage(what);
			}
		}).start();
	}

	public void getList(){
		showProgressDialog();
		// page is set back before load() so that the worker reads 0.
		page = 0;
		load(0);
	}

	@Override
	protected void onResume() {
		// Each time the tab comes back to the foreground it reloads page 0 and shows the progress
		// dialog.
		getList();
		super.onResume();
	}

	public void refresh() {
		load(0);
	}

	public void more() {
		// Increased before the load: after the first page (0), the first load-more asks for page
		// 1.
		page++;
		load(1);
	}

	private void showProgressDialog() {
		if (progDialog == null){
			// Built on the host: this screen runs inside dingdan.
			progDialog = CustomProgressDialog.createDialog(getParent());
		}
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// Opens a 2000 ms window for the second press.
			handler.sendEmptyMessageDelayed(9, 2000);
		} else {
			finish();
			// finish() closes this activity, and System.exit(0) then ends the whole process.
			System.exit(0);
		}
	}

	@Override
	public void loadMore() {
		more();
	}

	public class MyListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {
				// The click position is used directly as an index into data. A JSONException from
				// data.get or from rowIntent is caught and the tap does nothing.
				startActivity(rowIntent((JSONObject) data.get(position)));
				// The tab sits in dingdan, itself a tab of TabHostMain.
				getParent().getParent().overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Reloads page 0 without the progress dialog. The swipe spinner is turned off right away,
		// not when the data arrives.
		page = 0;
		refresh();
		if(swip.isShown()){
			swip.setRefreshing(false);
		}
	}
}
